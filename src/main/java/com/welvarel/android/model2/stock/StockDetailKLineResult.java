/*
 * Extracts candlestick rows and the latest quote from a K-line JSON reply with Jackson's streaming
 * parser, without building a tree. A single pass reads tokens until the input ends. A field named
 * list starts the row loop that fills mEntities, and a field named quote fills the flat price
 * fields from the first nested array after it. Any exception, including a parser IOException, is
 * logged, and the entity is returned with whatever rows and fields were filled before it.
 */
package com.welvarel.android.model2.stock;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.welvarel.android.model.graphic.kline.KLineEntity;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StockDetailKLineResult extends BaseModelTransport
{

    public ArrayList<KLineEntity> mEntities;
    public float price;
    public float diff;
    public float change;
    /**
     * The previous close, read from the first column of the quote array.
     */
    public float mLastClose;
    public String time;

    /**
     * High, open and low come from the seventh to ninth columns of the quote array, and volume
     * comes from the fourth.
     */
    public float open;
    public float low;
    public float high;
    public float volume;

    public static DateFormat KLINE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public static StockDetailKLineResult parseJsonToResult(String result, String symbol, String klineType)
    {
        StockDetailKLineResult entity = new StockDetailKLineResult();
        if (entity.mEntities == null)
        {
            entity.mEntities = new ArrayList<KLineEntity>();
        }
        
        try
        {
        	// Both timestamps feed the timing logs written after the loop.
        	long currentTime = System.currentTimeMillis();
        	long jsonStart = System.currentTimeMillis();
        	JsonFactory f = new JsonFactory();
          JsonParser jp = f.createParser(result);
          
          while (!jp.isClosed())
          {
          	JsonToken tok = jp.nextToken();
          	if (tok == null)
          	{
          		break;
          	}
          	
          	// The list field is matched by name wherever it appears in the document, at any
          	// nesting depth.
          	if (JsonToken.FIELD_NAME.equals(tok) && "list".equals(jp.getCurrentName()))
          	{
          		tok = jp.nextToken();
          		// If list does not hold an array, the else branch breaks the outer loop, so a
          		// quote section that comes later is never read.
          		if (JsonToken.START_ARRAY.equals(tok))
          		{
          			// reqByOne counts END_ARRAY tokens seen since the last row began. A row is
          			// read only up to its twelfth value, so its closing bracket is the next token
          			// and raises the count to 1, and the next row's START_ARRAY resets it to 0.
          			// After the last row, its bracket makes 1 and the bracket of list itself makes
          			// 2, which ends the loop.
          			int reqByOne = 0;
          			while (true)
          			{
          				tok = jp.nextToken();
          				if (tok == null)
          				{
          					break;
          				}
          				if (JsonToken.END_ARRAY.equals(tok))
      					{
          					reqByOne++;
      					}
          				
          				if (reqByOne == 2)
          				{
          					break;
          				}
          				
          				if (JsonToken.START_ARRAY.equals(tok))
          				{
          					reqByOne = 0;
          					// Columns are fixed by position: date, last, open, high, close, low,
          					// volume, amount, percent, ma5, ma10, ma20. Each nextToken moves one
          					// column, and a JSON null in a numeric column becomes 0.
          					tok = jp.nextToken();
          					
          					KLineEntity e = new KLineEntity();
          					// getValueAsString gives the date as text whether it was sent as a
          					// string or a number, and gives the empty-string default for null.
          					e.date = jp.getValueAsString("");
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.last = jp.getFloatValue();
          					}
          					else
          					{
          						e.last = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.open = jp.getFloatValue();
          					}
          					else
          					{
          						e.open = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.high = jp.getFloatValue();
          					}
          					else
          					{
          						e.high = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.close = jp.getFloatValue();
          					}
          					else
          					{
          						e.close = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.low = jp.getFloatValue();
          					}
          					else
          					{
          						e.low = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.volume = jp.getFloatValue();
          					}
          					else
          					{
          						e.volume = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.amount = jp.getFloatValue();
          					}
          					else
          					{
          						e.amount = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.percent = jp.getFloatValue();
          					}
          					else
          					{
          						// Only percent uses -1 for null, which keeps a missing value apart
          						// from a real zero change.
          						e.percent = -1.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.ma5 = jp.getFloatValue();
          					}
          					else
          					{
          						e.ma5 =0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.ma10 = jp.getFloatValue();
          					}
          					else
          					{
          						e.ma10 = 0.0f;
          					}
          					
          					tok = jp.nextToken();
          					if (!JsonToken.VALUE_NULL.equals(tok))
          					{
          						e.ma20 = jp.getFloatValue();
          					}
          					else
          					{
          						e.ma20 = 0.0f;
          					}

	  						// A zero last, whether it was sent as 0 or null, is replaced by the
	  						// row's open, so a row whose last is null and whose open is 10.5 ends
	  						// with last 10.5.
	  						if (e.last == 0.0f)
	  						{
	  							e.last = e.open;
	  						}
  							entity.mEntities.add(e);
          				}
          			}
          		}
          		else
          		{
          			break;
          		}
          	}
          	
          	// This check is only reached for tokens the list branch did not consume; right after
          	// that branch tok is END_ARRAY, so it fails.
          	if (JsonToken.FIELD_NAME.equals(tok) && "quote".equals(jp.getCurrentName()))
          	{
          		while (true)
          		{
          			tok = jp.nextToken();
          			// Tokens before the first nested array, such as an enclosing object or field
          			// names, are skipped. When that array holds exactly the nine values read
          			// below, the next token is its END_ARRAY, which ends this loop, so only one
          			// quote array is used.
          			if (tok == null || JsonToken.END_ARRAY.equals(tok))
      					{
          				break;
      					}
          			if (JsonToken.START_ARRAY.equals(tok))
          			{
          				// Quote columns by position are last close, price, time, volume, diff,
          				// change, high, open and low, and null numbers are stored as 0.
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.mLastClose = jp.getFloatValue();
          				}
          				else
          				{
          					entity.mLastClose = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.price = jp.getFloatValue();
          				}
          				else
          				{
          					entity.price = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				entity.time = jp.getValueAsString("");
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.volume = jp.getFloatValue();
          				}
          				else
          				{
          					entity.volume = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.diff = jp.getFloatValue();
          				}
          				else
          				{
          					entity.diff = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.change = jp.getFloatValue();
          				}
          				else
          				{
          					entity.change = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.high = jp.getFloatValue();
          				}
          				else
          				{
          					entity.high = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.open = jp.getFloatValue();
          				}
          				else
          				{
          					entity.open = 0.0f;
          				}
          				
          				tok = jp.nextToken();
          				if (!JsonToken.VALUE_NULL.equals(tok))
          				{
          					entity.low = jp.getFloatValue();
          				}
          				else
          				{
          					entity.low = 0.0f;
          				}
          			}
          			
          		}
          	}
          	
          	
          }
          // Elapsed milliseconds since parsing began are logged at error level; these lines are
          // skipped if an exception is thrown.
          Loger.e("JACKSON.createParser() time: "+(System.currentTimeMillis() - jsonStart));
          Loger.e("JSON.parseObject() all time: "+(System.currentTimeMillis() - currentTime));      
        }
        catch (Exception e)
        {
            Loger.d(TAG, e.getLocalizedMessage());
        }
        return entity;
    }
}
