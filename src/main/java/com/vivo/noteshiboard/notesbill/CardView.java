/*
 * Shows one bill card in one of three states: masked amounts (setEncryptData), real amounts
 * decoded from a Bundle (setViewData), or an empty prompt (setViewTips). onFinishInflate looks up
 * the child views by tag, and every other method uses those fields, so inflation must finish
 * first. Text, colors, event names and icons are resolved through mContext, which is set by
 * setNotesContext or replaced by the package receiver. setLaunchContext registers that receiver
 * and onDetachedFromWindow unregisters it from the same context. The four action buttons all
 * forward their clicks to one ICardClick.
 */
package com.vivo.noteshiboard.notesbill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

public class CardView extends FrameLayout {

	private static final String TAG = "CardView";

	private TextView dayExpenses;

	private TextView monthExpenses;

	private TextView eventName;

	private TextView expenses;

	private ImageView expenses_icon;

	private TextView dateView;

	private TextView billSetting;

	private TextView billCreate;

	private TextView billDetail;

	private TextView billStart;

	private View billContent;

	private View billEmpty;

	private ICardClick mClickLister;

	private Context mContext;

	/**
	 * Context the package receiver is registered on; it is non-null only from setLaunchContext
	 * until the view is detached.
	 */
	private Context mLaunchContext;

	/**
	 * When the notes package is installed, this swaps mContext for a package context of it, so
	 * later lookups passed mContext are made against that package.
	 */
	private BroadcastReceiver mPackageChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action is " + action);
			Uri data = intent.getData();
			if (data == null) {
				Log.d(TAG, "NO URI HERE");
			} else {
				// For a "package:" URI the scheme-specific part is the package name.
				String pkgName = data.getSchemeSpecificPart();
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)
						&& "com.android.notes".equals(pkgName)) {
					try {
						// If the package cannot be found, only the stack trace is printed and
						// mContext keeps its previous value.
						mContext = context.createPackageContext(
								"com.android.notes",
								Context.CONTEXT_IGNORE_SECURITY);
					} catch (PackageManager.NameNotFoundException pme) {
						pme.printStackTrace();
					}
				}
			}
		}
	};

	public CardView(Context context) {
		super(context);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the receiver is registered on the launch context
		if (mPackageChangeReceiver != null && mLaunchContext != null) {
			mLaunchContext.unregisterReceiver(mPackageChangeReceiver);
			// Clearing the field stops a second detach from unregistering again, which would throw
			// IllegalArgumentException.
			mLaunchContext = null;
		}
	}

	/**
	 * Needs onFinishInflate to have found all four buttons. The listener field is read at click
	 * time, so a later call redirects all four buttons, and the callee tells them apart by the
	 * View it receives.
	 */
	public void setICardClick(ICardClick ic) {
		mClickLister = ic;
        billSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickLister.onClickNotesCard(v);
			}
		});

		billCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickLister.onClickNotesCard(v);
			}
		});

		billDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickLister.onClickNotesCard(v);
			}
		});

		billStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickLister.onClickNotesCard(v);
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewWithTag searches this view and its descendants; a tag that is not found leaves
		// its field null.
		billContent = findViewWithTag("card_content");
		billEmpty = findViewWithTag("bill_empty_view");
		dayExpenses = findViewWithTag("today_expenditure_value");
		monthExpenses = findViewWithTag("month_expenditure_value");
		eventName = findViewWithTag("bill_content");
		dateView = findViewWithTag("bill_date");
		expenses = findViewWithTag("expense_value");

		expenses_icon = findViewWithTag("expense_icon");
		billSetting = findViewWithTag("bill_settings");
		billCreate = findViewWithTag("bill_create");
		billDetail = findViewWithTag("bill_detail");
		billStart = findViewWithTag("bill_start");
	}

	public void setNotesContext(Context context) {
		mContext = context;
		// Only runs when the empty view was inflated; the prompt text is the start sentence
		// followed by the notice text.
		if (billEmpty != null) {
			String contentFirstPrefix = NotesBillQueryUtils.getBillsString(
					mContext,
					"smartcard_bill_start_content_first");
			String contentSecondPrefix = NotesBillQueryUtils.getBillsString(
					mContext, "bill_user_notice");
			TextView tv = billEmpty.findViewWithTag("bill_empty_click");
			tv.setText(contentFirstPrefix + contentSecondPrefix);

			// 链接颜色
			tv.setLinkTextColor(NotesBillQueryUtils.getBillsColor(mContext,
					"link_text_normal_light"));
			// 选中时的背景高亮色
			tv.setHighlightColor(NotesBillQueryUtils
					.getBillsColor(mContext,
							"link_text_hight_light_color"));
			// The notice text is compiled as a regular expression, so its match inside the
			// combined text becomes a link whose URL Linkify builds from the given scheme and the
			// matched text.
			Pattern p = Pattern.compile(contentSecondPrefix);
			Linkify.addLinks(tv, p, "notes_user_instructions://com.android.notes");
		}
	}

	/**
	 * Must be paired with detach: the receiver stays registered on this context until
	 * onDetachedFromWindow runs.
	 */
	public void setLaunchContext(Context context) {
		mLaunchContext = context;
		//监听拉起便签安装广播
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		iFilter.addDataScheme("package");
		context.registerReceiver(mPackageChangeReceiver, iFilter);
	}

	/**
	 * Same visibility as setViewData, but all three amounts are masked with "***" and the icon is
	 * left unchanged.
	 */
	public void setEncryptData(String eventType, long updateTime) {
		setVisibility(VISIBLE);
		billContent.setVisibility(VISIBLE);
		billEmpty.setVisibility(GONE);
		billStart.setVisibility(GONE);
		billDetail.setVisibility(VISIBLE);
		billCreate.setVisibility(VISIBLE);

		dayExpenses.setText("***");
		monthExpenses.setText("***");
		eventName.setText(NotesBillQueryUtils.getBillsEventName(mContext,
				eventType));
		dateView.setText(NotesBillQueryUtils.getDateString(updateTime));
		expenses.setText("***");
	}

	/**
	 * Decodes the Bundle through CardEntry. The day and month totals always get a leading "-":
	 * dayExp 12.5 shows "-12.5". monthIncome is read but not shown.
	 */
	public void setViewData(Bundle data) {
		setVisibility(VISIBLE);
		billContent.setVisibility(VISIBLE);
		billEmpty.setVisibility(GONE);
		billStart.setVisibility(GONE);
		billDetail.setVisibility(VISIBLE);
		billCreate.setVisibility(VISIBLE);
		CardEntry entry = new CardEntry();
		entry.fromBundle(data);
		Log.d(TAG, "cardEntry is " + entry.toString());
		dayExpenses.setText("-" + entry.dayExp);
		monthExpenses.setText("-" + entry.monthExp);
		eventName.setText(NotesBillQueryUtils.getBillsEventName(mContext,
				entry.eventName));
		dateView.setText(NotesBillQueryUtils.getDateString(entry.updateTime));
		// getBillsDrawable's result is passed as a drawable resource id, so it must be valid in
		// mContext.
		expenses_icon.setImageDrawable(mContext.getDrawable(NotesBillQueryUtils
				.getBillsDrawable(mContext, entry.eventName)));
		// Type 0 is shown negative: amount 30.0 gives "-30.0", and any other type gives "30.0".
		String numberStr = entry.inComeOrExpenses == 0 ? "-"
				+ entry.currencyData : String.valueOf(entry.currencyData);
		expenses.setText(numberStr);
	}

	/**
	 * Empty state: hides the data block, shows the prompt and start button, and hides the detail
	 * and create buttons.
	 */
	public void setViewTips() {
		setVisibility(VISIBLE);
		billContent.setVisibility(GONE);
		billEmpty.setVisibility(VISIBLE);
		billStart.setVisibility(VISIBLE);
		billDetail.setVisibility(GONE);
		billCreate.setVisibility(GONE);
	}
}
