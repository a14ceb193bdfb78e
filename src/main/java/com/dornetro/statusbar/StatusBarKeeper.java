/*
 * Switches the Unity activity's status bar between a shown state with a chosen icon colour and a
 * hidden state that also hides the navigation bar, all through static calls. init captures the
 * current activity and its decor view, then installs a listener that reapplies the shown state on
 * inset or visibility changes unless sForceHide is set. ResetShow clears that flag and shows the
 * bar, while applyHide sets it and hides both bars. applyHide does nothing until init has stored a
 * decor view, and every window change is posted to the UI thread.
 */
package com.dornetro.statusbar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * 统一控制 Unity 界面中状态栏的显示与隐藏
 */
public class StatusBarKeeper {
    private static View sDecor;
    private static Activity sActivity;
    /**
     * True means a dark background, so the light-status-bar flag is cleared and the icons are
     * white.
     */
    private static boolean sLightIcons = false;
    /**
     * While true, the listener callbacks skip apply, so a hidden bar stays hidden when insets
     * change.
     */
    private static boolean sForceHide = false;

    public static void init(boolean isDarkBg) {
        sActivity = UnityPlayer.currentActivity;
        sLightIcons = isDarkBg ;
        // Because the flag is set here, the apply at the end of init is skipped and the listeners
        // stay idle until ResetShow or setForceHide(false) clears it.
        sForceHide = true;
        if(sActivity == null) return;

        sDecor = sActivity.getWindow().getDecorView();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {     // Android 11+
            sDecor.setOnApplyWindowInsetsListener((v, i) -> {
                if(sForceHide == false) apply();
                // Passing the insets on to the view's own handling keeps the normal layout working
                // after apply has run.
                return v.onApplyWindowInsets(i);
            });
        } else {
            sDecor.setOnSystemUiVisibilityChangeListener(vis -> {
                if(sForceHide == false) apply();
            });
        }

        if(sForceHide == false) apply();
    }

    public static void ResetShow(boolean isDarkBg)
    {
        sLightIcons = isDarkBg;
        sForceHide = false;
        
        // When init has not yet stored a decor view, it runs here, and the flag is cleared again
        // afterwards. If there is still no activity, sDecor stays null and apply returns without
        // doing anything.
        if(sDecor == null) {
            init(isDarkBg);
            sForceHide = false;     // init 会置为 true
        }
        apply();
    }

    static void apply() 
    {
        // The activity is read again on each call, but the decor view is still the one captured by
        // init.
        sActivity = UnityPlayer.currentActivity;
        if (sActivity == null || sDecor == null) return;
        
        // 所有状态栏操作都切到主线程
        sActivity.runOnUiThread(() -> {
            Window w = sActivity.getWindow();

            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 启用背景绘制
            // 恢复带状态栏
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 设置状态栏颜色
            // Android 15 / API 35 + 被标记为“废弃”的API
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
              w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            }
            
            // On API 30 and later, the insets controller and the legacy visibility flags are both
            // set, so the two mechanisms request the same icon colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {     // Android 11+
                WindowInsetsController c = sDecor.getWindowInsetsController();

                  if (c != null) {
                    c.show(WindowInsets.Type.statusBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    // 背景是浅色 → 图标要黑色
                    // 背景是深色 → 图标要白色
                    c.setSystemBarsAppearance(
                            sLightIcons ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                  }
                // 布局延伸到状态栏下方
                int vis = sDecor.getSystemUiVisibility();
                  // Example: with sLightIcons false, LIGHT_STATUS_BAR is added, which gives dark
                  // icons on a light background.
                  vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                if (!sLightIcons) {
                	vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ;
                }
                else {
                	vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ;
                }

                sDecor.setSystemUiVisibility(vis);
            } else {
                int vis10 = sDecor.getSystemUiVisibility();
            
                // 取消全屏，布局延伸到状态栏下方
                vis10 &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                vis10 |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (!sLightIcons) {
                    vis10 |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis10 &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                sDecor.setSystemUiVisibility(vis10);
            }
        });
    }

    /** 隐藏状态栏和底部按钮 */
    public static void applyHide() {
        // Unlike apply, this does not read the current activity again, so it relies on the
        // activity stored by init.
        if (sActivity == null || sDecor == null) return;

        // The flag is set before the hide is posted, so the visibility change the hide causes does
        // not make the listener show the bar again.
        sForceHide = true;

        // 所有状态栏操作都切到主线程
        sActivity.runOnUiThread(() -> {
            Window w = sActivity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // 启用背景绘制
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {     // Android 11+
                WindowInsetsController c = sDecor.getWindowInsetsController();
            
                if (c != null) {
                    // 隐藏状态栏 + 导航栏
                    c.hide(android.view.WindowInsets.Type.statusBars()
                          | android.view.WindowInsets.Type.navigationBars());

                    // 用户上滑能临时显示，短暂显示后会自动隐藏
                    c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {    // <30
                int vis = sDecor.getSystemUiVisibility();

                // 隐藏 + 全屏
                vis |= 
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

                sDecor.setSystemUiVisibility(vis);
            }
        });
    }

    public static void setLightIcons(boolean isDarkBg)
    {
        sLightIcons=isDarkBg;
        // apply does not check sForceHide, so calling this while the bar is hidden shows it again.
        apply();
    }

    public static void setForceHide(boolean isForceHide) 
    {
        // Only the flag changes here; it takes effect at the next inset or visibility callback.
        sForceHide = isForceHide;
    }

	/** 获取状态栏高度（像素）*/
    public static int getStatusBarHeight()
	{
        Activity act = UnityPlayer.currentActivity;
		if (act == null) 
		{
			return 0;
		}
		
        Resources res = act.getResources();
        // getIdentifier returns 0 when the system dimension is missing, and that case falls
        // through to the estimate.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
        {
			int h = res.getDimensionPixelSize(resId);
			if (h>0)
			{
			  return h;
			}
        }
        // 取不到时按 25dp 估算
        return (int) (25f * res.getDisplayMetrics().density);
    }

 } //class
