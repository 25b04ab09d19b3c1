/*
 * Shows the comments of one course item from a JSON array and lets the current user like or unlike
 * each one. A row's like icon comes from isClickLike, which searches the likes array for a record
 * matching the comment id and the user id held by UserInfoApplication. The praise button runs
 * clickLike or delLike. Each posts to the server on a new thread, changes the comment's likeNum in
 * place and replaces the likes array with the one the server returns. Every request ends by
 * sending message 1 to the handler, which clears isUpload and redraws the list.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogEvaluateAdapter extends BaseAdapter {

    /**
     * Base URL string from resources; endpoint paths and head image paths are appended to it.
     */
    private String prefix;
    private JSONArray curriculumChildEvaluates;
    /**
     * Like records, each read for ccid, uid and id. When this is null, no comment shows as liked
     * until a server response supplies a new array.
     */
    private JSONArray curriculumChildEvaluateLikes;
    private Activity activity;
    /**
     * Sent unchanged as the cid parameter of every add and delete request.
     */
    private String cid;
    /**
     * Allows one like request at a time. It is set on tap and cleared only by handler message 1,
     * which is sent when the request ends, whether it succeeded or not.
     */
    private boolean isUpload;
    private BitmapUtils bitmapUtils;
    private UserInfoApplication application;

    public CatalogEvaluateAdapter(Activity activity, JSONArray curriculumChildEvaluates, JSONArray curriculumChildEvaluateLikes,
                                  String cid) {
        this.activity = activity;
        this.curriculumChildEvaluates = curriculumChildEvaluates;
        this.curriculumChildEvaluateLikes = curriculumChildEvaluateLikes;
        this.cid = cid;
        bitmapUtils = BitmapHelp.getBitmapUtils(activity);
        prefix = activity.getString(R.string.prefix);
        application = (UserInfoApplication) activity.getApplicationContext();
    }

    @Override
    public int getCount() {
        return curriculumChildEvaluates.length();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Binds the comment at position. A JSONException stops binding where it happens, and the row
     * is returned with whatever was already set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        final JSONObject curriculumChildEvaluate;
        try {
            curriculumChildEvaluate = curriculumChildEvaluates.getJSONObject(position);
            JSONObject user = null;
            // A null or missing user leaves user null, which skips the nickname and head image
            // below.
            if (!curriculumChildEvaluate.isNull("user")) {
                user = curriculumChildEvaluate.getJSONObject("user");

            }
            Hotel hotel;
            if (convertView == null) {
                hotel = new Hotel();
                convertView = LayoutInflater.from(activity).inflate(R.layout.index_tv_library_details_evaluate_item, null);
                hotel.ivLibraryDetailsPreview = (ImageView) convertView.findViewById(R.id.ivLibraryDetailsPreview);
                hotel.ivLibraryDetailsPraise = (ImageView) convertView.findViewById(R.id.ivLibraryDetailsPraise);
                hotel.ivLibraryDetailsEvaluateTitle = (TextView) convertView.findViewById(R.id.ivLibraryDetailsEvaluateTitle);
                hotel.tvLibraryDetailsTitle = (TextView) convertView.findViewById(R.id.tvLibraryDetailsTitle);
                hotel.tvLibraryDetailsDate = (TextView) convertView.findViewById(R.id.tvLibraryDetailsDate);
                hotel.tvLibraryDetailsPraise = (TextView) convertView.findViewById(R.id.tvLibraryDetailsPraise);
                hotel.tvLibraryDetailsEvaluate = (TextView) convertView.findViewById(R.id.tvLibraryDetailsEvaluate);
                hotel.btnLibraryDetailsPraise = (Button) convertView.findViewById(R.id.btnLibraryDetailsPraise);

                convertView.setTag(hotel);
            } else {
                hotel = (Hotel) convertView.getTag();
            }
            // Only the first two rows carry a section title: row 0 is labelled 精彩评论 and row 1
            // 最新评论. Every other row sets the title GONE, so a recycled title row loses its
            // heading.
            if (position == 0) {
                hotel.ivLibraryDetailsEvaluateTitle.setVisibility(View.VISIBLE);
                hotel.ivLibraryDetailsEvaluateTitle.setText("精彩评论");
            } else if (position == 1) {
                hotel.ivLibraryDetailsEvaluateTitle.setVisibility(View.VISIBLE);
                hotel.ivLibraryDetailsEvaluateTitle.setText("最新评论");
            } else {
                hotel.ivLibraryDetailsEvaluateTitle.setVisibility(View.GONE);
            }

            if (user != null && !user.isNull("uname")) {
                hotel.tvLibraryDetailsTitle.setText(user.getString("uname"));
            }
            // A null result means this user has no like on the comment and gets the plain icon; a
            // found record gets the blue one.
            if (isClickLike(curriculumChildEvaluate.getInt("id")) == null) {
                hotel.ivLibraryDetailsPraise.setImageResource(R.drawable.icon_praise_right);
            } else {
                hotel.ivLibraryDetailsPraise.setImageResource(R.drawable.icon_praise_right_blue);
            }
            // The listener captures this bind's JSON object and position, so a recycled view acts
            // on the comment it now shows.
            hotel.btnLibraryDetailsPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Taps while a request is running are ignored. The flag is set before the
                        // thread starts, so a second tap on any row cannot start another request.
                        if (!isUpload) {
                            isUpload = true;
                            // Checked again at tap time against the current likes array. When a
                            // record is found, its own id is what delLike sends to remove it.
                            JSONObject jsonObj = isClickLike(curriculumChildEvaluate.getInt("id"));
                            if (jsonObj == null) {
                                clickLike(curriculumChildEvaluate.getString("id"), position);
                            } else {
                                delLike(curriculumChildEvaluate.getString("id"), jsonObj.getString("id"), position);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // getString turns numeric JSON values into text, so a numeric likeNum displays
            // directly.
            hotel.tvLibraryDetailsDate.setText(curriculumChildEvaluate.getString("createDate"));
            hotel.tvLibraryDetailsPraise.setText(curriculumChildEvaluate.getString("likeNum"));
            hotel.tvLibraryDetailsEvaluate.setText(curriculumChildEvaluate.getString("content"));
            // headUrl is a relative path joined to prefix before loading.
            if (user != null && !user.isNull("headUrl")) {
                bitmapUtils.display(hotel.ivLibraryDetailsPreview, prefix + user.getString("headUrl"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class Hotel {
        ImageView ivLibraryDetailsPreview; //头像
        ImageView ivLibraryDetailsPraise;//点赞
        TextView ivLibraryDetailsEvaluateTitle; //精彩评论
        TextView tvLibraryDetailsTitle;  //昵称
        TextView tvLibraryDetailsDate; //时间
        TextView tvLibraryDetailsPraise; //点赞数
        TextView tvLibraryDetailsEvaluate; //评论
        Button btnLibraryDetailsPraise; //点赞按钮
    }

    /**
     * Replaces the comment array and redraws. The likes array is kept, so existing like records
     * still match by comment id.
     */
    public void setCurriculumChildEvaluates(JSONArray curriculumChildEvaluates) {
        this.curriculumChildEvaluates = curriculumChildEvaluates;
        notifyDataSetChanged();
    }

    /**
     * 判断此用户是否点赞过
     *
     * @param ccid 评论的id
     * @return 有点赞返回点赞对象，没有点赞返回null
     */
    public JSONObject isClickLike(int ccid) {
        // The stored user id must parse as an int, otherwise this throws NumberFormatException to
        // the caller.
        int uid = Integer.parseInt(application.getsUserId());
        if (curriculumChildEvaluateLikes != null) {
            for (int i = 0; i < curriculumChildEvaluateLikes.length(); i++) {
                try {
                    JSONObject curriculumChildEvaluateLike = curriculumChildEvaluateLikes.getJSONObject(i);
                    // Returns the first record matching both ids. An entry that fails to parse is
                    // skipped, and the search goes on.
                    if (curriculumChildEvaluateLike.getInt("ccid") == ccid && curriculumChildEvaluateLike.getInt("uid") == uid) {
                        return curriculumChildEvaluateLike;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Adds a like for comment ccid. On success, position picks the comment whose likeNum is raised
     * locally, for example from 4 to 5, without fetching the comments again.
     */
    public void clickLike(final String ccid, final int position) {
        new Thread() {

            @Override
            public void run() {
                String url = prefix + "curriculumChildEvaluateLike/addCurriculumChildEvaluateLike";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("cid", cid));
                params.add(new BasicNameValuePair("uid", application.getsUserId()));
                params.add(new BasicNameValuePair("ccid", ccid));
                String result = CommanHttpPostOrGet.doPost(url, params);
                System.out.println(result);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // An errcode of 1 counts as success. Any other code, or a response that fails
                    // to parse, only sends message 1, so the button unlocks and no count changes.
                    if (jsonObj.getInt("errcode") == 1) {
                        JSONObject curriculumChildEvaluate = curriculumChildEvaluates.getJSONObject(position);
                        int likeNum = curriculumChildEvaluate.getInt("likeNum");
                        ++likeNum;
                        curriculumChildEvaluate.put("likeNum", likeNum);
                        // The server's full likes list replaces the local one, so isClickLike
                        // finds the new record and its id for a later unlike.
                        curriculumChildEvaluateLikes = jsonObj.getJSONArray("curriculumChildEvaluateLikes");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }

            }
        }.start();

    }

    /**
     * Removes like record id for comment ccid. On success likeNum is lowered but never below zero:
     * for example 3 becomes 2, while 0 stays 0.
     */
    public void delLike(final String ccid, final String id, final int position) {
        new Thread() {

            @Override
            public void run() {
                String url = prefix + "curriculumChildEvaluateLike/delCurriculumChildEvaluateLike";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("id", id));
                params.add(new BasicNameValuePair("cid", cid));
                params.add(new BasicNameValuePair("uid", application.getsUserId()));
                params.add(new BasicNameValuePair("ccid", ccid));
                String result = CommanHttpPostOrGet.doPost(url, params);
                System.out.println(result);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.getInt("errcode") == 1) {
                        JSONObject curriculumChildEvaluate = curriculumChildEvaluates.getJSONObject(position);
                        int likeNum = curriculumChildEvaluate.getInt("likeNum");
                        if (likeNum > 0) {
                            --likeNum;
                            curriculumChildEvaluate.put("likeNum", likeNum);
                        }

                        // As in clickLike, the returned list replaces the local one, so the
                        // removed record no longer marks the comment as liked.
                        curriculumChildEvaluateLikes = jsonObj.getJSONArray("curriculumChildEvaluateLikes");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }

            }
        }.start();
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the adapter, and
     * handleMessage runs there. The worker threads only send messages to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The flag is cleared only after the worker has stored the new count and
                    // likes, so the next tap sees the updated like state.
                    isUpload = false;
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };
}
