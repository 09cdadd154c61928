/*
 * Checks StockStatusHelper's non-numeric output for quote rows. State codes map to texts, with a
 * placeholder for others. A code and template pair maps to a market. A value's sign maps to a
 * colour, both as an int and as a hex string, and the up/down setting swaps red and green.
 */
package com.welvarel.android.cotroller.stock;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvarel.android.KApplication;
import com.welvarel.android.ui.user.UserSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the quote rows show besides numbers: state texts, the market of a code/template, and
 * up/down colours by sign under both colour settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StockStatusHelperTest {

    @Test
    public void stateTexts() {
        // S and SP give the same text. L and null both give the "--" placeholder.
        assertEquals("停牌", StockStatusHelper.getStockStateString("S"));
        assertEquals("停牌", StockStatusHelper.getStockStateString("SP"));
        assertEquals("退市", StockStatusHelper.getStockStateString("D"));
        assertEquals("未上市", StockStatusHelper.getStockStateString("U"));
        assertEquals("取消上市", StockStatusHelper.getStockStateString("C"));
        assertEquals("--", StockStatusHelper.getStockStateString("L"));
        assertEquals("--", StockStatusHelper.getStockStateString(null));
    }

    @Test
    public void marketFromCodeAndTemplate() {
        // The template decides the market. The same sh code with an empty template is unknown, and
        // an FX template is unknown too.
        assertEquals(StockStatusHelper.MARKET_CN, StockStatusHelper.getMarketCode("sh600000", "STK_CN_A"));
        assertEquals(StockStatusHelper.MARKET_CN, StockStatusHelper.getMarketCode("sz399001", "IDX_CN_SZ_399001"));
        assertEquals(StockStatusHelper.MARKET_HK, StockStatusHelper.getMarketCode("hk00700", "STK_HK_hk"));
        assertEquals(StockStatusHelper.MARKET_US, StockStatusHelper.getMarketCode("usAAPL", "STK_US_nq"));
        assertEquals(StockStatusHelper.MARKET_US, StockStatusHelper.getMarketCode("usDJI", "IDX_US_ny"));
        assertEquals(StockStatusHelper.MARKET_UNKNOWN, StockStatusHelper.getMarketCode("sh600000", ""));
        assertEquals(StockStatusHelper.MARKET_UNKNOWN, StockStatusHelper.getMarketCode("fxUSDCNY", "FX_CN"));
    }

    @Test
    public void coloursBySignAndSetting() {
        Context context = RuntimeEnvironment.getApplication();
        // The colours are ARGB ints, and the string form is their lowercase RGB part without
        // alpha.
        int red = 0xFFB2312A, green = 0xFF097F2A, grey = 0xFF65656C;
        // Under the default setting positive is red, negative green, and zero and NaN grey.
        assertEquals(red, StockStatusHelper.getColorIntValueByState(context, 0.5f));
        assertEquals(green, StockStatusHelper.getColorIntValueByState(context, -0.5f));
        assertEquals(grey, StockStatusHelper.getColorIntValueByState(context, 0f));
        assertEquals(grey, StockStatusHelper.getColorIntValueByState(context, Float.NaN));
        assertEquals("#b2312a", StockStatusHelper.getColorStringByState(2.38f));
        assertEquals("#097f2a", StockStatusHelper.getColorStringByState(-0.05f));

        // Setting 1 swaps red and green for both the int and the string form; zero stays grey.
        KApplication.sharedPreferences.edit().putInt(UserSettingsActivity.getSPUpdownKey(), 1).commit();
        assertEquals(green, StockStatusHelper.getColorIntValueByState(context, 0.5f));
        assertEquals(red, StockStatusHelper.getColorIntValueByState(context, -0.5f));
        assertEquals(grey, StockStatusHelper.getColorIntValueByState(context, 0f));
        assertEquals("#097f2a", StockStatusHelper.getColorStringByState(2.38f));
    }
}
