/*
 * Holds process-wide state for the app as its custom Application. Instance fields behind getters
 * and setters store the signed-in user's profile, subscription end dates, chosen phase and course,
 * search images, and lists of classes and courses. Static fields hold answer-session data, open
 * activities, chat services and sketchpad settings, and any class can reach them directly. On
 * start-up onCreate applies a language saved in the default shared preferences, then stores the
 * instance so the static getAppContext and getAppResources can hand it out. Other code reaches the
 * instance fields by casting getAppContext() to this class, as the audio classes do; nothing here
 * saves the fields, so they last only as long as the process.
 */
package com.veldelor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.activity.HomeActivity;
import com.veldelor.adapter.MyTeacherAdapter;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.imgmanage.ShowImageActivity;
import com.veldelor.service.ConnectService;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.service.SendAndReceiveChatPencil;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.video.show.VideoShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 应用全局变量
 */
public class UserInfoApplication extends Application {
    /**
     * 程序实例
     */
    private static UserInfoApplication instance;

    /**
     * 应用base64格式的当前图片信息
     */
    private String base64Img = "";

    /**
     * 当前登录用户id
     */
    private String sUserId;
    /**
     * The profile fields below are plain holders that change only through their setters; nothing
     * here loads, checks or clears them, so each reads null until some caller sets it.
     */
    private String userPhaseName;
    private String userClassName;
    private String userName; // 学生名（昵称）
    private String userCourseId;
    private String userPhaseId;
    private String userPhone; // 手机号
    private String userProvinceId; // 所在省
    private String userInTheProvince; // 所在市
    private String userPassWord; // 密码
    private String userHeadUrl;//头像
    /**
     * The end dates are kept as strings and never parsed here, and these setters do not update the
     * static isPackageMonth flags further down.
     */
    private String packageMonthEndDate; // 套餐到期日期
    private String juniorPackageMonthEndDate; // 初中套餐到期日期
    private String seniorPackageMonthEndDate; // 高中套餐到期日期
    private String vipDate; // 年费套餐到期日期
    private int jurisdiction; // 是否购买套餐
    private Bitmap userHeadBtmp; // 个人头像
    private String userCourseName;

    /**
     * These static answer-session fields belong to the class rather than the instance, so every
     * caller in the process sees the same values; this class never assigns or resets them.
     */
    public static boolean isRequestAnswer;
    public static int requestAnswerTeacherId;//询问是否加入时，查看的老师名片个人中心时，记录老师Id，根据此id加入自制备课
    public static int answerTeaId;
    public static Bitmap answerTeaHeadImg;
    public static String answer_courseId;
    public static String answer_phasesId;
    public static String answer_phasesname;
    public static String answerTeaHeadName;
    public static String answerTeaHeadImgUrl;

    /**
     * Static references to an adapter and to activities let other code reach those objects
     * directly; this class only declares them and never sets or clears them.
     */
    public static MyTeacherAdapter myTeacherAdapter;
    public static Activity myTeacherListview;
    public static HomeActivity homeActivity;
    public static CameraActivity cameraActivity;
    public static VideoShow videoShowActivity;
    public static AnswerActivity answerActivity;
    public static ImgMainActivity imgMainActivity;
    public static ShowImageActivity showImageActivity;

    /**
     * Both lists start empty, so the getters return a usable list before any setter is called.
     */
    private List<ClassBean> classBeans = new ArrayList<ClassBean>();
    private List<CourseBean> courseBeans = new ArrayList<CourseBean>();

    /*画笔设置*/
    public static SketchpadView sv;
    /**
     * A static map from one integer to another, created once when the class loads; entries added
     * by any caller are visible to all others.
     */
    public static Map<Integer, Integer> paintingColor = new HashMap<Integer, Integer>();
    
    private String phaseId;
    private String phaseName;
    private String grades;// 年级

    private String userEvaluateInfo;
    private String userSurplusTime;// 剩余充值时间

    // 搜索题目相关
    private Bitmap searchProblemOriginalBitmap;
    private Bitmap searchProblemBitmap;
    private AnswerBean answerBean;

    /**
     * 是否进行版本升级<br>
     * true：不升级<br>
     * false：升级<br>
     */
    public static boolean isUpdate = true;

    /**
     * label用户是否为套餐用户根据套餐到期时间判断，默认是套餐到期<br>
     * true:非套餐用户<br>
     * false:套餐用户<br>
     */
    public static boolean isPackageMonth = true;
    
    /**
     * label用户是否为初中套餐用户根据套餐到期时间判断，默认是套餐到期<br>
     * true:非套餐用户<br>
     * false:套餐用户<br>
     */
    public static boolean isJuniorPackageMonth = true;
    
    /**
     * label用户是否为高中套餐用户根据套餐到期时间判断，默认是套餐到期<br>
     * true:非套餐用户<br>
     * false:套餐用户<br>
     */
    public static boolean isSeniorPackageMonth = true;

    
    /**
     * Static service handles shared across the process; this class only declares them.
     */
    public static ConnectService connectService;
    public static SendAndReceiveChat sendChat;
    public static SendAndReceiveChatPencil sendPencilChat;

    /**
     * Both thumbnail sizes read 0 until set, since int fields default to zero.
     */
    private int videoThumbnailWidth;// 视频截图宽度
    private int videoThumbnailHeight;// 视频截图高度

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every later
     * caller.
     */
    public List<ClassBean> getClassBeans() {
        return classBeans;
    }

    /**
     * Stores the given reference as is, replacing the old list; passing null makes later
     * getClassBeans calls return null.
     */
    public void setClassBeans(List<ClassBean> classBeans) {
        this.classBeans = classBeans;
    }

    public List<CourseBean> getCourseBeans() {
        return courseBeans;
    }

    public void setCourseBeans(List<CourseBean> courseBeans) {
        this.courseBeans = courseBeans;
    }

    public String getBase64Img() {
        return base64Img;
    }

    public void setBase64Img(String base64Img) {
        this.base64Img = base64Img;
    }

    public AnswerBean getAnswerBean() {
        return answerBean;
    }

    public void setAnswerBean(AnswerBean answerBean) {
        this.answerBean = answerBean;
    }

    public Bitmap getSearchProblemOriginalBitmap() {
        return searchProblemOriginalBitmap;
    }

    public void setSearchProblemOriginalBitmap(Bitmap searchProblemOriginalBitmap) {
        this.searchProblemOriginalBitmap = searchProblemOriginalBitmap;
    }

    public Bitmap getSearchProblemBitmap() {
        return searchProblemBitmap;
    }

    public void setSearchProblemBitmap(Bitmap searchProblemBitmap) {
        this.searchProblemBitmap = searchProblemBitmap;
    }

    public int getVideoThumbnailWidth() {
        return videoThumbnailWidth;
    }

    public void setVideoThumbnailWidth(int videoThumbnailWidth) {
        this.videoThumbnailWidth = videoThumbnailWidth;
    }

    public int getVideoThumbnailHeight() {
        return videoThumbnailHeight;
    }

    public void setVideoThumbnailHeight(int videoThumbnailHeight) {
        this.videoThumbnailHeight = videoThumbnailHeight;
    }

    public String getUserPassWord() {
        return userPassWord;
    }

    public void setUserPassWord(String userPassWord) {
        this.userPassWord = userPassWord;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserProvinceId() {
        return userProvinceId;
    }

    public void setUserProvinceId(String userProvinceId) {
        this.userProvinceId = userProvinceId;
    }

    public String getUserInTheProvince() {
        return userInTheProvince;
    }

    public void setUserInTheProvince(String userInTheProvince) {
        this.userInTheProvince = userInTheProvince;
    }

    public Bitmap getUserHeadBtmp() {
        return userHeadBtmp;
    }

    public void setUserHeadBtmp(Bitmap userHeadBtmp) {
        this.userHeadBtmp = userHeadBtmp;
    }

    public String getUserEvaluateInfo() {
        return userEvaluateInfo;
    }

    public void setUserEvaluateInfo(String userEvaluateInfo) {
        this.userEvaluateInfo = userEvaluateInfo;
    }

    public String getUserSurplusTime() {
        return userSurplusTime;
    }

    public void setUserSurplusTime(String userSurplusTime) {
        this.userSurplusTime = userSurplusTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCourseId() {
        return userCourseId;
    }

    public void setUserCourseId(String userCourseId) {
        this.userCourseId = userCourseId;
    }

    public String getUserPhaseId() {
        return userPhaseId;
    }

    public void setUserPhaseId(String userPhaseId) {
        this.userPhaseId = userPhaseId;
    }

    public String getUserClassId() {
        return userClassId;
    }

    public void setUserClassId(String userClassId) {
        this.userClassId = userClassId;
    }

    /**
     * Declared after its accessors, which Java allows; it backs getUserClassId and setUserClassId.
     */
    private String userClassId;

    public String getsUserId() {
        return sUserId;
    }

    public void setsUserId(String sUserId) {
        this.sUserId = sUserId;
    }

    public String getUserCourseName() {
        return userCourseName;
    }

    public void setUserCourseName(String userCourseName) {
        this.userCourseName = userCourseName;
    }

    public String getUserPhaseName() {
        return userPhaseName;
    }

    public void setUserPhaseName(String userPhaseName) {
        this.userPhaseName = userPhaseName;
    }

    public String getUserClassName() {
        return userClassName;
    }

    public void setUserClassName(String userClassName) {
        this.userClassName = userClassName;
    }

    public String getPackageMonthEndDate() {
        return packageMonthEndDate;
    }

    public void setPackageMonthEndDate(String packageMonthEndDate) {
        this.packageMonthEndDate = packageMonthEndDate;
    }
    
    public String getJuniorPackageMonthEndDate() {
        return juniorPackageMonthEndDate;
    }

    public void setJuniorPackageMonthEndDate(String juniorPackageMonthEndDate) {
        this.juniorPackageMonthEndDate = juniorPackageMonthEndDate;
    }
    
    public String getSeniorPackageMonthEndDate() {
        return seniorPackageMonthEndDate;
    }

    public void setSeniorPackageMonthEndDate(String seniorPackageMonthEndDate) {
        this.seniorPackageMonthEndDate = seniorPackageMonthEndDate;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }
    
    public String getPhaseName() {
        return phaseName;
    }

    public void setPhaseName(String phaseName) {
        this.phaseName = phaseName;
    }

    public String getUserHeadUrl() {
        return userHeadUrl;
    }

    public void setUserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }

    public String getGrades() {
        return grades;
    }

    public void setGrades(String grades) {
        this.grades = grades;
    }

    public String getVipDate() {
        return vipDate;
    }

    public void setVipDate(String vipDate) {
        this.vipDate = vipDate;
    }

    public int getJurisdiction() {
        return jurisdiction;
    }

    public void setJurisdiction(int jurisdiction) {
        this.jurisdiction = jurisdiction;
    }

    /**
     * Runs once when the process starts, before any activity is created, so the saved language is
     * in place before the first screen loads its resources.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The language is read under the key "set_locale", and "" is the fallback, so a missing
        // entry takes the branch that changes nothing.
        SharedPreferences userInfoShared = PreferenceManager.getDefaultSharedPreferences(this);
        String locale = userInfoShared.getString("set_locale", "");
        if (locale == null || locale.equals("")) {
            // 未保存设定语言时，不做设定
        } else {
            // 以zh开头的语言统一使用简体中文
            Locale localeSet;
            // For example "zh_TW" and "zh" both become Locale.CHINA, while "en" takes the else
            // branch as new Locale("en").
            if (locale.startsWith("zh")) {
                localeSet = Locale.CHINA;
            } else {
                // The whole stored string becomes the language argument, so a value such as
                // "en_US" yields a locale whose language part is that full string rather than a
                // language plus a country.
                localeSet = new Locale(locale);
            }
            // Both the JVM default locale and the base context's resources are switched, so
            // Locale.getDefault() and resource lookups agree.
            Locale.setDefault(localeSet);
            Configuration config = new Configuration();
            config.locale = localeSet;
            // The fresh Configuration carries only the locale, and the current display metrics are
            // passed back unchanged.
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // instance is assigned only at the end of onCreate, so getAppContext returns null before
        // then, and getAppResources throws NullPointerException.
        instance = this;
    }

    /**
     * 获取应用程序上下文环境
     */
    public static Context getAppContext() {
        // Returns the Application object typed as Context; callers that need the profile fields
        // cast it back to UserInfoApplication.
        return instance;
    }

    /**
     * 获取应用程序资源
     */
    public static Resources getAppResources() {
        // Needs onCreate to have run, since it dereferences instance.
        return instance.getResources();
    }

}
