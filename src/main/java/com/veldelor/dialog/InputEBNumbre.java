/*
 * Asks for an e-coin amount. The Sure button checks the text and, when the text passes, sends it
 * to the optional ICallBack and closes the dialog.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.backinterface.ICallBack;

/**
 * 类说明 充值时输入e币数量
 */
public class InputEBNumbre extends Dialog {

	// 确定按钮
	private Button btnSure;
	private Context context;
	// 用户输入的e币数量
	private EditText etInputEBNumber;
	private TextView title;
	private ICallBack callBack;
	/**
	 * Without a callback, a valid entry only closes the dialog.
	 */
	public InputEBNumbre(Context context) {
		super(context);
		this.context = context;
	}
	public InputEBNumbre(Context context,ICallBack callBack) {
		super(context);
		this.context = context;
		this.callBack=callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_eb_number);
		btnSure = (Button) findViewById(R.id.sure_button);
		etInputEBNumber = (EditText) findViewById(R.id.input_EB_number_et);
		title=(TextView) findViewById(R.id.input_EB_number_tv);
		
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The checks run in order: empty, longer than 9 characters, then zero. Nine digits
				// at most (999999999) stays under the int limit of 2147483647 before
				// Integer.valueOf runs.
				if ("".equals(etInputEBNumber.getText().toString())) {
					Toast.makeText(context, "请输入e币数量", Toast.LENGTH_SHORT)
							.show();
				} else if (etInputEBNumber.getText().toString().length()>9) {
					Toast.makeText(context,"e币数量不能过多",Toast.LENGTH_SHORT).show();
				}else if (Integer.valueOf(etInputEBNumber.getText().toString())==0) {
					Toast.makeText(context,"请输入大于0的数量",Toast.LENGTH_SHORT).show();
				}else {
					if (callBack!=null) {
						callBack.callBack(etInputEBNumber.getText().toString());
					}
					InputEBNumbre.this.dismiss();
				}
			}
		});
	};
	/**
	 * Both views are assigned in onCreate, so these getters return null until the dialog has been
	 * created.
	 */
	public EditText getEtInputEBNumber() {
		return etInputEBNumber;
	}
	public TextView getTitle() {
		return title;
	}
}
