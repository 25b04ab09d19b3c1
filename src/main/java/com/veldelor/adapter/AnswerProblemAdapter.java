/*
 * Builds each row of the question list from an AnswerBean: class name, reply count, question text,
 * asker name, creation time, an optional question image and the asker's head image. Images load
 * through the shared xUtils BitmapUtils. Taps pass data to other screens through the
 * UserInfoApplication instance. Tapping the question image stores its rendered bitmap there before
 * opening TouchImageActivity. Tapping the row stores the bean there before opening
 * AnswerDetailsActivity, with the problem id, reply text and head URL as extras.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.AnswerDetailsActivity;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.util.List;

/**
 * 答疑问题列表的适配器
 */
public class AnswerProblemAdapter extends BaseAdapter {

    private Activity activity;
    private List<AnswerBean> answerList;

    private UserInfoApplication application;
    private BitmapUtils bitmapUtils;

    public AnswerProblemAdapter(Activity activity, List<AnswerBean> answerList) {
        this.activity = activity;
        this.answerList = answerList;
        bitmapUtils=BitmapHelp.getBitmapUtils(activity);
        // The cast requires the app's Application object to be a UserInfoApplication, otherwise
        // construction throws ClassCastException.
        application=(UserInfoApplication)activity.getApplicationContext();
    }

    @Override
    public int getCount() {
        return answerList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int point, View convertView, ViewGroup parent) {
        final AnswerHotel answerHotel=new AnswerHotel();
        // A new row is inflated on every call and convertView is not reused, so each row gets a
        // fresh holder, fresh listeners and default visibility.
        convertView=LinearLayout.inflate(activity, R.layout.answer_item,null);
        answerHotel.tvClass=(TextView) convertView.findViewById(R.id.className);
        answerHotel.tvContext=(TextView) convertView.findViewById(R.id.answerContext);
        answerHotel.tvUserName=(TextView) convertView.findViewById(R.id.userNameTv);
        answerHotel.problem_date=(TextView) convertView.findViewById(R.id.problem_date);
        answerHotel.reply_num=(TextView) convertView.findViewById(R.id.reply_num);
        answerHotel.imgViewUserHead=(ImageView)convertView.findViewById(R.id.userHeadImgView);
        answerHotel.imgViewProblem=(ImageView)convertView.findViewById(R.id.probleImg);
        answerHotel.tvClass.setText(answerList.get(point).getClassName());
        // The reply count shown is the length() of the bean's reply value, turned into text.
        answerHotel.reply_num.setText(String.valueOf(answerList.get(point).getReply().length()));
        answerHotel.tvContext.setText(answerList.get(point).getProblemContext());
        String user=answerList.get(point).getAnswerUser();
        // Null, empty or whitespace-only names fall back to a fixed placeholder nickname.
        if(user==null||user.trim().length()==0){
            user="无昵称";
        }
        System.out.println();
        answerHotel.tvUserName.setText(user);
        // createDate must be a numeric string, otherwise Long.parseLong throws
        // NumberFormatException out of getView.
        long longDate=Long.parseLong(answerList.get(point).getCreateDate());
        answerHotel.problem_date.setText(DateUtil.timeToMinOrHourOrDay(longDate));
        // The drawing cache keeps the displayed pixels readable, so the tap handler can hand on
        // the bitmap without loading the URL again.
        answerHotel.imgViewProblem.setDrawingCacheEnabled(true);
        if (answerList.get(point).getProblemUrl()!= null) {
            bitmapUtils.display(answerHotel.imgViewProblem,answerList.get(point).getProblemUrl());
            answerHotel.imgViewProblem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        Bitmap bitmap=answerHotel.imgViewProblem.getDrawingCache();
                        // The bitmap travels through the application object, not through the
                        // Intent extras.
                        application.setSearchProblemOriginalBitmap(bitmap);
                    Intent intent=new Intent(activity,TouchImageActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else {
            answerHotel.imgViewProblem.setImageBitmap(null);
            // GONE rather than INVISIBLE, so a question without an image takes no space in the
            // row.
            answerHotel.imgViewProblem.setVisibility(View.GONE);
        }
        if (answerList.get(point).getUserHeadUrl() != null) {
            bitmapUtils.display(answerHotel.imgViewUserHead,answerList.get(point).getUserHeadUrl());
        } else {
            // Without a head URL the bundled student avatar is shown.
            answerHotel.imgViewUserHead.setImageResource(R.drawable.student_head);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list may shrink between binding and the tap; this check keeps a stale
                // position from throwing IndexOutOfBoundsException.
                if (point < answerList.size()) {
                    application.setAnswerBean(answerList.get(point));
                    Intent intent = new Intent(activity, AnswerDetailsActivity.class);
                    intent.putExtra("problemId", answerList.get(point).getProblemId());
                    intent.putExtra("reply", answerList.get(point).getReply().toString());
                    intent.putExtra("userUrl", answerList.get(point).getUserHeadUrl());
                    activity.startActivity(intent);
                }
            }
        });
        return convertView;
    }


    class AnswerHotel{
        TextView problem_date,tvClass,tvContext,tvUserName,reply_num;
        ImageView imgViewProblem,imgViewUserHead;
    }
}
