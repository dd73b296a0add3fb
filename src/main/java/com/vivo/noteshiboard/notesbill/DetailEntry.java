/*
 * Plain holder of one bill record. The times default to -1, pName to null and dirty to 0, and
 * toString prints most fields, but not createTime, for logging.
 */
package com.vivo.noteshiboard.notesbill;

public class DetailEntry {

	public int mId;

	public long updateTime = -1;

	public long createTime = -1;

	public String eventName;

	public int inComeOrExpenses;

	public double currencyData;

	public String currencyType;

	public String billContent;

	public String pName = null;

	public int dirty = 0;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[eventName:").append(eventName);
		sb.append(",updateTime:").append(updateTime);
		sb.append(",inComeOrExpenses:").append(inComeOrExpenses);
		sb.append(",currencyData:").append(currencyData);
		sb.append(",currencyType:").append(currencyType);
		sb.append(",billContent:").append(billContent);
		sb.append(",pName:").append(pName);
		sb.append(",mId:").append(mId);
		sb.append(",scenceId:").append(dirty);
		sb.append("]");
		return sb.toString();
	}
}
