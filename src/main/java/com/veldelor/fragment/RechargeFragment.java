/*
 * Lets the user choose either an e-coin amount from a grid or a monthly package, then submits it
 * to the server's recharge/pay endpoint. priceCount is the single gate: it is non-null only after
 * choiceE or PackageMonthDialog has set it, and the next button refuses to pay without it. The
 * static fields are shared with PackageMonthDialog, which writes the duration, price text and
 * amount into them. Payment runs on a worker thread and reports back through payHandler on the
 * main thread, using the errMsg field and msg.what.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.ConfirmationOfPayment;
import com.veldelor.activity.OnlineRechargeActivity;
import com.veldelor.adapter.RechargeSelectAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.backinterface.ICallBack;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.dialog.InputEBNumbre;
import com.veldelor.dialog.PackageMonthDialog;
import com.veldelor.utils.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 在线充值：e币充值与包月套餐（HomeActivity 的充值页，OnlineRechargeActivity 也用它）
 */
public class RechargeFragment extends Fragment {
	/** 包月月数、时长与金额控件、应付金额（PackageMonthDialog 写入） */
	public static int packageNum;
	public static TextView tvSurplusTime;
	public static TextView tvPriceNum;
	public static String priceCount;

	@ViewInject(R.id.online_recharge_back_btn)
	private ImageButton backBtn;
	@ViewInject(R.id.tvRechargeUserName)
	private TextView tvUserName;
	@ViewInject(R.id.tvRechargeE)
	private TextView tvE;
	@ViewInject(R.id.tvRechargeVip)
	private TextView tvVip;
	@ViewInject(R.id.gvRechargeSelect)
	private GridView gvSelect;

	private List<String> selectItem = Arrays.asList("10e币", "50e币", "100e币", "200e币", "500e币", "其他数量");
	// 套餐及每月价格：VIP、小学、初中、高中
	private int[] packageIds = { R.id.package_month_btn, R.id.primary_check, R.id.junior_check, R.id.senior_check };
	private String[] packageTypes = { "VIP包月", "小学包月", "初中包月", "高中包月" };
	private double[] packagePrices = { 30, 99, 129, 159 };
	private int packageIndex;
	private String payType;
	private String errMsg;
	private UserInfoApplication application;
	private RechargeSelectAdapter selectAdapter;
	private CommonLoading commonLoading = new CommonLoading();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_recharge, null);
		ViewUtils.inject(this, view);
		application = (UserInfoApplication) getActivity().getApplicationContext();
		tvSurplusTime = (TextView) view.findViewById(R.id.surplus_time_tv);
		tvPriceNum = (TextView) view.findViewById(R.id.priceNum);
		// The statics outlive any one view, so each new view resets the amount and month count;
		// otherwise an earlier choice would let the next button pay without a new selection.
		priceCount = null;
		packageNum = 0;
		// Inside the home screen there is nothing to go back to, so the back button only stays
		// when the host is OnlineRechargeActivity.
		if (!(getActivity() instanceof OnlineRechargeActivity)) {
			backBtn.setVisibility(View.GONE);
		}
		selectAdapter = new RechargeSelectAdapter(getActivity(), selectItem);
		// Passes -1, the same value btnChoiceTime passes when switching to a package, rather than
		// a grid position, so no amount starts out chosen.
		selectAdapter.changedData(-1);
		gvSelect.setAdapter(selectAdapter);
		gvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectAdapter.changedData(position);
				// The last cell has no number in its label, so it asks for a custom amount through
				// InputEBNumbre instead.
				if (position == selectItem.size() - 1) {
					new InputEBNumbre(getActivity(), new ICallBack() {
						public void callBack(String messgae) {
							choiceE(messgae);
						}
					}).show();
				} else {
					String item = selectItem.get(position);
					// Preset labels are cut at the first 'e': "50e币" gives "50", which choiceE
					// shows as 50 yuan.
					choiceE(item.substring(0, item.indexOf("e")));
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		tvUserName.setText(application.getUserName());
		// Runs on every resume, so balance and VIP state reflect whatever the application holds
		// after a payment screen returns.
		tvE.setText("余额：" + application.getUserSurplusTime() + "e币");
		String vipDate = application.getVipDate();
		// The stored VIP date may be null, the literal text "null" or blank; all three read as not
		// opened.
		if (vipDate == null || "null".equals(vipDate) || vipDate.trim().length() == 0) {
			tvVip.setText("VIP：未开通");
		} else {
			// Days from now until vipDate; zero or a negative count means the VIP time has run
			// out.
			int days = DateUtil.getDiffDays(DateUtil.getStringCurrentDateTime(), vipDate);
			tvVip.setText(days > 0 ? "VIP：剩余" + days + "天" : "VIP：已到期");
		}
	}

	// e币数量按一元一个计价
	private void choiceE(String number) {
		// Picking e-coins clears the package duration text; setting priceCount non-null is what
		// lets the next button pay.
		payType = "e币";
		priceCount = number;
		tvSurplusTime.setText("");
		tvPriceNum.setVisibility(View.VISIBLE);
		tvPriceNum.setText("共" + number + "元");
	}

	@OnClick({ R.id.online_recharge_back_btn, R.id.package_month_btn, R.id.primary_check, R.id.junior_check,
			R.id.senior_check, R.id.btnChoiceTime, R.id.online_recharge_next_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.online_recharge_back_btn:
			getActivity().finish();
			break;
		case R.id.btnChoiceTime:
			// Choosing a duration deselects the grid and nulls priceCount, so the amount must now
			// come from PackageMonthDialog, which gets up to 12 months and the monthly price of
			// the chosen plan.
			selectAdapter.changedData(-1);
			// packageIndex starts at 0, so without a package tap the VIP plan at 30 a month is
			// used.
			payType = packageTypes[packageIndex];
			priceCount = null;
			tvPriceNum.setVisibility(View.GONE);
			new PackageMonthDialog(getActivity(), 12, packagePrices[packageIndex]).show();
			break;
		case R.id.online_recharge_next_btn:
			// A null priceCount means neither an e-coin amount nor a package duration has been
			// chosen yet.
			if (priceCount == null) {
				Toast.makeText(getActivity(), "请选择充值金额", Toast.LENGTH_SHORT).show();
			} else {
				pay(payType, priceCount);
			}
			break;
		default:
			// The four package buttons only record the plan; packageTypes and packagePrices use
			// the same order, so R.id.junior_check gives index 2, "初中包月" and 129 a month.
			for (int i = 0; i < packageIds.length; i++) {
				if (packageIds[i] == v.getId()) {
					packageIndex = i;
				}
			}
			break;
		}
	}

	/**
	 * 提交支付；支付由支付方完成，未支付时转到确认支付页面
	 */
	private void pay(final String type, final String amount) {
		// The dialog is shown first and dismissed in payHandler or onDestroy. doPost blocks, so it
		// runs on a new thread.
		commonLoading.createLoading(getActivity(), "提交中...");
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", application.getsUserId()));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("amount", amount));
				String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "recharge/pay", params);
				Message msg = new Message();
				// CommanHttpPostOrGet returns "{}" for any network or HTTP failure; that becomes
				// -1, the timeout case in the handler.
				if ("{}".equals(result)) {
					msg.what = -1;
				} else {
					Map<String, String> map = CommomJson.jsonToMap(result);
					// errMsg is kept in a field, not in the message, so the handler shows whatever
					// the latest reply stored.
					errMsg = map.get("errmsg");
					// The server's errcode becomes msg.what: 1 ends the flow with a toast, and any
					// other code goes on to the confirm page.
					msg.what = Integer.valueOf(map.get("errcode"));
				}
				payHandler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			// The fragment may have been detached while the request ran; the dialog is dismissed
			// before this check so it does not stay on screen.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == -1) {
				Toast.makeText(getActivity(), "链接服务器超时", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
				// Any code other than 1 opens ConfirmationOfPayment after the server's message is
				// shown.
				if (msg.what != 1) {
					startActivity(new Intent(getActivity(), ConfirmationOfPayment.class));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Closes the loading dialog if the fragment goes away while a request is still out.
		commonLoading.dismiss();
		super.onDestroy();
	}
}
