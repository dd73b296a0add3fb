/*
 * Holds one bill card's values and copies them to and from an Android Bundle under fixed string
 * keys. toData and fromBundle use the same nine keys, so a Bundle built by toData restores every
 * field through fromBundle. CardView.setViewData is one reader of such a Bundle.
 */
package com.vivo.noteshiboard.notesbill;

import android.os.Bundle;

public class CardEntry {

	/**
	 * Stays -1 until fromBundle overwrites it; toString does not print it.
	 */
	public long id = -1;
	
	public long updateTime;

	public String eventName;

	public int inComeOrExpenses;

	public double currencyData;

	public String currencyType;

	public double dayExp;

	public double monthExp;

	public double monthIncome;

	public Bundle toData() {
		Bundle data = new Bundle();
		data.putLong("_id", id);
		data.putLong("update_time", updateTime);
		data.putString("event_type", eventName);
		data.putInt("income_or_expens", inComeOrExpenses);
		data.putDouble("amount", currencyData);
		data.putString("currency_type", currencyType);
		data.putDouble("day_exp", dayExp);
		data.putDouble("month_exp", monthExp);
		data.putDouble("month_income", monthIncome);
		return data;
	}

	public void fromBundle(Bundle bundle) {
		// Bundle getters return 0 or null for an absent key, so a Bundle missing a key leaves that
		// field as 0, 0.0 or null, never as the -1 default.
		id = bundle.getLong("_id");
		updateTime = bundle.getLong("update_time");
		eventName = bundle.getString("event_type");
		inComeOrExpenses = bundle.getInt("income_or_expens");
		currencyData = bundle.getDouble("amount");
		currencyType = bundle.getString("currency_type");
		dayExp = bundle.getDouble("day_exp");
		monthExp = bundle.getDouble("month_exp");
		monthIncome = bundle.getDouble("month_income");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[eventName:").append(eventName);
		sb.append(",updateTime:").append(updateTime);
		sb.append(",inComeOrExpenses:").append(inComeOrExpenses);
		sb.append(",currencyData:").append(currencyData);
		sb.append(",currencyType:").append(currencyType);
		sb.append(",dayExpenses:").append(dayExp);
		sb.append(",monthExpenses:").append(monthExp);
		sb.append(",monthIncome:").append(monthIncome);
		sb.append("]");
		return sb.toString();
	}
}
