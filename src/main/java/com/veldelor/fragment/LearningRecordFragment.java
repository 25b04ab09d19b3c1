/*
 * Lists the current user's recorded videos in a ListView built in code, with no layout file. The
 * file names come from the user's folder under Atutor on external storage, named by their phone
 * number. They are reversed and handed to ShakeAShakeAdapter, and a toast tells the user when
 * there are none.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.veldelor.adapter.ShakeAShakeAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.utils.GetAllMp4FileUtil;

import java.util.Collections;
import java.util.Vector;

/**
 * 我的学习记录：本机录下的答疑视频，新的在前
 */
public class LearningRecordFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UserInfoApplication application = (UserInfoApplication) getActivity().getApplicationContext();
		Vector<String> vecFile = GetAllMp4FileUtil.GetVideoFileName(Environment.getExternalStorageDirectory().getPath()
				+ "/Atutor/" + application.getUserPhone() + "/");
		// Reverses, in place, whatever order GetVideoFileName returned; the adapter gets this same
		// Vector.
		Collections.reverse(vecFile);
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ShakeAShakeAdapter(getActivity(), vecFile));
		// The list is still returned when it is empty, so the screen shows a blank list under the
		// toast.
		if (vecFile.size() == 0) {
			Toast.makeText(getActivity(), "没有学习记录", Toast.LENGTH_SHORT).show();
		}
		return listView;
	}
}
