/*
 * Starts a worker thread that sends a GET to group/getCountById with the given id, then posts the
 * raw reply string to the caller's Handler under the "data" key, using the given what code. A null
 * or empty reply sends nothing, so a caller waiting for that message is never called back. The two
 * overloads differ only in the Bundle: the first makes a new one, and the second fills the one the
 * caller passes in.
 */
package com.veldelor.video.show;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bradedex.tutor.R;
import com.veldelor.common.CommanHttpPostOrGet;

public class GetCourseInfo {
	public static void getCourseInfoById(final Context context, final String id,
			final Handler handler, final int what) {
		new Thread() {
			public void run() {
				String url = context.getString(R.string.prefix)
						+ "group/getCountById?groupId=" + id;
				String data = CommanHttpPostOrGet.doGet(url);
				// Only a non-empty reply is posted; the handler is left to parse it.
				if (data != null && !data.equals("")) {
					Message message = Message.obtain();// 从消息池中获得一个消息。与new Message一样。
					Bundle bundle = new Bundle();
					bundle.putString("data", data);
					message.setData(bundle);
					message.what = what;// 给消息编号what属性！方便在handler中处理。
					handler.sendMessage(message);// 向界面发送处理完成消息
				}
			}
		}.start();
	}
	public static void getCourseInfoById(final Context context, final String id,
			final Handler handler,final Bundle data, final int what) {
		new Thread() {
			public void run() {  
				String url = context.getString(R.string.prefix)
						+ "group/getCountById?groupId=" + id;
				String result = CommanHttpPostOrGet.doGet(url);
				if (result != null && !result.equals("")) {
					Message message = Message.obtain();// 从消息池中获得一个消息。与new Message一样。
					// The caller's bundle is filled on the worker thread and becomes the message
					// data, so any keys set before the call arrive together with the reply.
					data.putString("data", result);
					message.setData(data);
					message.what = what;// 给消息编号what属性！方便在handler中处理。
					handler.sendMessage(message);// 向界面发送处理完成消息
				}
			}
		}.start();
	}
}
