/*
 * Maps each coin pack to its store item ID. Items can be looked up either by exact ID or by a
 * constant name found anywhere inside an arbitrary string.
 */
package mds.DragonLords.nowe.billing;

import android.util.Log;

public enum Item{

	T1_30coins("t1_30coins1"),
	T2_80coins("t2_80coins1"),
	T3_170coins("t3_170coins1"),
	T4_450coins("t4_450coins1"),
	T5_950coins("t5_950coins1"),
	T6_2000coins("t6_2000coins1"),
	
	TS1_150coins("ts1_150coins1"),
	TS2_1500coins("ts2_1500coins11");	
	

	public final String itemId;
		
	private Item(String msku) {
		itemId=msku;
	}
	
	/**
	 * An unknown ID throws IllegalArgumentException instead of returning null.
	 */
	public static Item fromItemId(String itemId){
		for(Item i : Item.values()){
			if (i.itemId.equals(itemId))return i;
		}
		throw new IllegalArgumentException("item id: "+itemId+"  not supported");
	}
	/**
	 * Matches the constant name, not itemId, so a URL containing T3_170coins yields T3_170coins;
	 * the first match in declaration order wins, and with no match the result is null.
	 */
	public static Item extractFromString(String anyString){
		
		Log.i("###","sprawdzam url: "+anyString);
		
		for(Item item : Item.values()){
			if (anyString.contains(item.name()))return item;
		}
		return null;
	}
	
	
}
