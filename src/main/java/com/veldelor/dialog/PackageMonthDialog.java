/*
 * Lets the user pick a package length of 1 to length months. The choice is not returned to a
 * caller: the month count, its label and the total price are written straight into
 * RechargeFragment's static fields and views.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradedex.tutor.R;
import com.veldelor.adapter.ChoiceTimeAdapter;
import com.veldelor.common.NumberUtil;
import com.veldelor.fragment.RechargeFragment;

import java.util.ArrayList;
import java.util.List;

/*
 * 选择套餐月的时间
 */
public class PackageMonthDialog extends Dialog {

	private ListView choiceTime;
	private Activity context;
	private ChoiceTimeAdapter timeAdapter;
	// 选择的时间
	private List<String> list;
	// 几个月
	private String[] ebNumber = { "1个月", "2个月", "3个月", "4个月", "5个月", };
	// 套餐月份价格
	private double packageMonthPrice;

	public PackageMonthDialog(Activity context, int length,
			double packageMonthPrice) {
		super(context);
		this.context = context;
		this.packageMonthPrice = packageMonthPrice;
		// The constructor replaces the default five-entry array. For example, length 3 gives
		// "1个月", "2个月", "3个月", and length 0 gives an empty list.
		ebNumber = new String[length];
		for (int i = 0; i < length; i++) {
			ebNumber[i] = (i + 1) + "个月";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_time_pop);
		choiceTime = (ListView) findViewById(R.id.choice_time_lv);
		list = new ArrayList<String>();

		list = setTime();
		timeAdapter = new ChoiceTimeAdapter(context, list);
		choiceTime.setAdapter(timeAdapter);
		choiceTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 需要的金额
				double totalPrice = NumberUtil.mul(Double.valueOf(packageMonthPrice), Double
						.valueOf(arg2 + 1.0), 2);
				RechargeFragment.packageNum = arg2 + 1;
				// Relies on RechargeFragment's static views already existing when a row is tapped.
				RechargeFragment.tvSurplusTime.setText(list.get(arg2));
				RechargeFragment.tvPriceNum.setVisibility(View.VISIBLE);
				RechargeFragment.priceCount=String.valueOf(totalPrice);
				RechargeFragment.tvPriceNum
						.setText("共" + totalPrice + "元");
				dismiss();
			}
		});
	}

	// 加载几个月
	private List<String> setTime() {
		List<String> timeList = new ArrayList<String>();
		for (int i = 0; i < ebNumber.length; i++) {
			timeList.add(ebNumber[i]);
		}
		return timeList;
	}

}
