/*
 * Sets a view's background, or an ImageView's drawable, from a resource id; changeImageSrc loads
 * the drawable through the Resources returned by UserInfoApplication.
 */
package com.veldelor.video.show;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.veldelor.application.UserInfoApplication;

public class BackgroundManager {

    public static void changeBackground( View v, int resourseId){

       v.setBackgroundResource(resourseId);

    }

    public static void changeImageSrc(ImageView v, int resourseId) {
        Resources res =UserInfoApplication.getAppResources();
        v.setImageDrawable(res.getDrawable(resourseId));
    }

}
