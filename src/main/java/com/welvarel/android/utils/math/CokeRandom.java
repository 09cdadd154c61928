package com.welvarel.android.utils.math;

public class CokeRandom
{
	/**
	 * 缺省 bClosure 为 true 的随机数，范围 [0,maxNum)
	 * @param maxNum
	 */
	public static int getRandomNum(int maxNum)
	{
		return getRandomNum(maxNum, true);
	}
	/**
	 * 缺省 bClosure 为 true 的随机数，范围 [minNum,maxNum)
	 * @param minNum
	 * @param maxNum
	 */
	public static int getRandomNum(int minNum, int maxNum)
	{
		return getRandomNum(minNum, maxNum, true);
	}
	/**
	 * 获取随机数 bClosure 为 true:[minNum,maxNum) 为 false:[minNum+1,maxNum-1)
	 * @param minNum
	 * @param maxNum
	 * @param bClosure
	 */
	public static int getRandomNum(int minNum, int maxNum, boolean bClosure)
	{
		double randomkey = Math.random();
		
		if(bClosure == false) {
			minNum++;
			maxNum--;
		}
		
		// Truncation keeps maxNum out of reach. For example, minNum 0, maxNum 10 and bClosure
		// false give 1 to 8.
		int range = (int)((maxNum - minNum) * randomkey);
		return minNum + range;
	}
	
	/**
	 * 获取随机数，bClosure 为 true:[0,maxNum) 为 false:[0,maxNum-1)
	 * @param maxNum
	 * @param bClosure
	 */
	public static int getRandomNum(int maxNum, boolean bClosure)
	{
		double randomkey = Math.random();
		if(bClosure==false) {
			maxNum--;
		}
		// The same truncation applies here: maxNum 10 gives 0 to 9, or 0 to 8 when bClosure is
		// false.
		int range = (int)(maxNum * randomkey);
		return range;
	}

}
