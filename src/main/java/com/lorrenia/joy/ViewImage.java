/*
 * Shows one image, whose link comes from the "EarthquakeImage" intent extra, in a view the user
 * can pan and zoom. onCreate looks the link up in two static parallel lists that serve as an
 * in-process cache. On a miss, an AsyncTask downloads the image over HTTP on a background thread
 * and decodes it; back on the UI thread it shows the bitmap, stores it in the cache and closes the
 * progress dialog. Touches on the root view go to a GestureDetector and restart a two-second timer
 * that hides the zoom buttons. Links ending in "_s.jpg" lock portrait and keep the footer image;
 * any other link, or none, hides the footer.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ViewImage extends Activity
{
	private final static String DebugName = "ViewImage";
    /**
     * Set in onPreExecute; onPostExecute and onDestroy each dismiss it only when non-null and then
     * null it, so only the first of them closes it.
     */
    ProgressDialog progressShow = null;
    
    /**
     * 该模块要处理图片的缓存，因此设计一个数组来管理一下缓存
     */
    static ArrayList<String> earthquakeImageLinkList = new ArrayList<String>();
    /**
     * Parallel to earthquakeImageLinkList: the bitmap at index i was downloaded from the link at
     * index i. Both lists are static, so they are shared by every instance. onPostExecute appends
     * a new link with its bitmap as a pair, and a refresh replaces the link's bitmap.
     */
    static ArrayList<Bitmap> earthquakeImageBitmapList = new ArrayList<Bitmap>();
    
    /**
     * 需要处理缩放的图像控件
     */
	private ImageViewTouch mImageView;
	
	/**
	 * 手势处理类
	 */
	GestureDetector mGestureDetector;
	
	/**
	 * 表明该类处于暂停状态的标志位
	 */
	boolean mPaused = true;
	
	/**
	 * 用Handler来处理UI组件的超时操作
	 */
	final GetterHandler mHandler = new GetterHandler();
	
	/**
	 * 该模块的标准的缩放控件
	 */
	private ZoomButtonsController mZoomButtonsController;
	
	/**
	 * 用于存储输入影像的连接
	 */
	String earthquakeImageLink;
	
	/**
	 * 用于显示历史地图的相关信息及其相关声明
	 */
	private ImageView historicMapFooterImageView;
	/**
	 * A final int with a constant initializer is a compile-time constant, which is what lets
	 * onMenuItemSelected use it as a case label.
	 */
	private final int menuRefresh = Menu.FIRST;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Log.v(DebugName, "onCreate");
        
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.viewimage);
        
        // Cleared only after the layout and views are ready, so dispatchTouchEvent and the gesture
        // handlers begin handling input from here on.
        mPaused = false;
      
        // 将需要缩放的控件放入到一个图像控件里面
        mImageView = (ImageViewTouch) findViewById(R.id.image);
        // 设置该图像控件以特定的缩放控件来管理
        setupZoomButtonController(mImageView);
        // 设置根节点以及子节点的触摸事件
        setupOnTouchListeners(findViewById(R.id.rootviewimage));
        
        Intent intent = getIntent();
        // Null when the starting intent lacks this extra; nothing is then downloaded and the image
        // view stays empty.
        earthquakeImageLink = intent.getStringExtra("EarthquakeImage");
        
        Log.v(DebugName, String.valueOf(earthquakeImageLink));
        
        historicMapFooterImageView = (ImageView)findViewById(R.id.historicmapfooter);
        
        // Example: a link ending "map_s.jpg" keeps the footer and locks portrait, while "map.jpg"
        // or a null link hides the footer.
        if ((earthquakeImageLink != null) && (earthquakeImageLink.endsWith("_s.jpg")))
        {
        	// 历史地图，故固定方向
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
        	historicMapFooterImageView.setVisibility(View.GONE);
        }
        
        if (earthquakeImageLink != null)
        {
        	// 先在缓存里面查找，在的话直接显示，否则下载。
        	int index = earthquakeImageLinkList.indexOf(earthquakeImageLink);
        	// -1 means this link is not cached yet.
        	if (index == -1)
        	{
        		// The task takes no parameters; its background step reads earthquakeImageLink from
        		// this activity.
        		DownloadEarthquakeImage getImage = new DownloadEarthquakeImage();
        		getImage.execute();
        	}
        	else
        	{
        		// This index is valid in the bitmap list because onPostExecute always adds a link
        		// and its bitmap together.
        		setImage(earthquakeImageBitmapList.get(index));
        	}
        }
        
    }

	/**
	 * 以下都是生命周期
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(DebugName, "onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		Log.v(DebugName, "onResume");
		super.onResume();
	}
	@Override
	protected void onPause() {
		Log.v(DebugName, "onPause");
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		Log.v(DebugName, "onDestroy");
		if (mZoomButtonsController != null) {
            mZoomButtonsController.setVisible(false);
        }
		// Closes a running download's progress dialog with the screen, so none is leaked and
		// onPostExecute finds none to dismiss.
		if (progressShow != null) {
			progressShow.dismiss();
			progressShow = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 用于设置刷新菜单项
	 * @param menu
	 * @return
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Its ID, menuRefresh, is what onMenuItemSelected switches on.
		menu.add(Menu.NONE, menuRefresh, Menu.NONE, "刷新").setIcon(R.drawable.refresh);
		return (super.onCreateOptionsMenu(menu)); 
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case menuRefresh:
			// Refresh downloads again even when the link is cached; onPostExecute then replaces
			// the bitmap stored at that link's index.
			DownloadEarthquakeImage getImage = new DownloadEarthquakeImage();
    		getImage.execute();
            break;
        default:
            break;
		}
		return (super.onMenuItemSelected(featureId,item));
	}
	
	/**
	 * 处理方向改变的事件
	 */
	@Override 
    public void onConfigurationChanged(Configuration newConfig) 
	{ 
        super.onConfigurationChanged(newConfig); 
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
        { 
        } 
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        { 
        } 
        
	}
	
	@Override 
	public boolean onSearchRequested()
	{
		// 并不支持搜索
		return false;
	}
	
	/**
	* Called when a touch-screen motion event occurs.
	* @param ev The touch screen event being processed.
	* @return Return true if the event was handled, or false for default
	* handling.
	*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Returning true consumes the event, so no child view or gesture handler sees touches
		// while paused.
		if (mPaused)
			return true;
		// 因为有动作了，应该将控件还是显示，并且将超时时间重置
        if (mZoomButtonsController.isVisible()) 
        {
            // The timer is only restarted while the buttons are shown, so a touch alone does not
            // bring them back.
            scheduleDismissOnScreenControls();
        }
        return super.dispatchTouchEvent(ev);
	}
	
	 /**
     * 更新缩放控件的显示状态
     */
    private void updateZoomButtonsEnabled() 
    {
        // Example: at scale 1 zoom-out is disabled and zoom-in stays enabled while 1 is below
        // mMaxZoom; at scale mMaxZoom zoom-in is disabled.
        float scale = mImageView.getScale();
        mZoomButtonsController.setZoomInEnabled(scale < mImageView.mMaxZoom);
        mZoomButtonsController.setZoomOutEnabled(scale > 1f);
    }

    /**
     * 启动一个超时事件，去掉缩放控件
     */
    private void scheduleDismissOnScreenControls() 
    {
        // Removing the pending runner first means repeated touches push the deadline back instead
        // of queueing several hides; the buttons vanish 2000 ms after the last call.
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
    }
    
    private final Runnable mDismissOnScreenControlRunner = new Runnable() 
    {
        public void run() 
        {
            mZoomButtonsController.setVisible(false);
        }
    };
    
    /**
     * Sets up the standard  zoom controller
     */
    private void setupZoomButtonController(View rootView)
    {
        mZoomButtonsController = new ZoomButtonsController(rootView);
        // With auto-dismiss off, hiding depends only on mDismissOnScreenControlRunner.
        mZoomButtonsController.setAutoDismissed (false);
        // Delay in milliseconds between repeated zoom callbacks while a zoom button is held.
        mZoomButtonsController.setZoomSpeed(100);
        mZoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() 
        {
        	public void onVisibilityChanged(boolean visible)
        	{
        		if (visible)
        		{
        			// The scale may have changed through double-tap since the buttons were last
        			// shown, so their enabled states are refreshed on each appearance.
        			updateZoomButtonsEnabled();
        		}
        	}
        	
            public void onZoom(boolean zoomIn) 
            {
                if (zoomIn) 
                {
                    mImageView.zoomIn();
                } 
                else
                {
                    mImageView.zoomOut();
                }
                mZoomButtonsController.setVisible(true);
                // After each step, a direction is disabled once the scale reaches its limit.
                updateZoomButtonsEnabled();
            }
        });
    }
    
    /**
     * 设置该窗口的触摸事件处理函数
     * @param rootView
     */
    private void setupOnTouchListeners(View rootView) 
    {
        // SimpleOnGestureListener also implements the double-tap listener, so the detector
        // delivers onDoubleTap and onSingleTapConfirmed as well.
        mGestureDetector = new GestureDetector(this, new MyGestureListener()); 
        
        // Returns false so it never claims the event; it only restarts the hide timer, and it is
        // called from rootListener rather than attached to a view.
        View.OnTouchListener buttonListener = new View.OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
                scheduleDismissOnScreenControls();
                return false;
            }
        };
        
        View.OnTouchListener rootListener = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
            	buttonListener.onTouch(v, event);
                mGestureDetector.onTouchEvent(event);
                // Returning true keeps the root view receiving the rest of each gesture after
                // ACTION_DOWN, which the detector needs to recognise scrolls and taps.
                return true;
            }
            
        };
        // 设置根节点的触摸事件
        rootView.setOnTouchListener(rootListener);
    }
    
    /**
     * 设置ImageView控件内的引入的图像
     * @param bitmap
     */
    private void setImage(Bitmap bitmap)
    {
    	// 采用没有固定大小的参数来设置图片
    	mImageView.setImageBitmapResetBase(bitmap, true);
       // 因为装入了新的图像，这里重新设置一下缩放控件的显示状态
    	updateZoomButtonsEnabled();
    }
    
    /**
	 * 手势侦察类
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (mPaused)
                return false;
            ImageViewTouch view = mImageView;
            if (view.getScale() > 1f) {
                // distanceX is the previous position minus the current one, so negating it follows
                // the finger: dragging right 10 px gives -10 and shifts the image +10. Panning
                // happens only above scale 1.
                view.postTranslateCenter(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 鉴于界面比较简单，这里只需要提供动作监听即可，其实只需要判断当前是否暂停，
        	// 在处理双击事件的时候可以屏蔽掉前面单击事件的影响时间。
            return !mPaused;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after the double-tap timeout passes with no second tap, so a double tap
            // zooms without flashing the buttons.
            if (mPaused)
                return false;
            mZoomButtonsController.setVisible(true);
            scheduleDismissOnScreenControls();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPaused)
                return false;
            ImageViewTouch view = mImageView;
            // Example: at scale 2.5 a double tap returns to 1; at 1 or exactly 2 it zooms to 3,
            // centred on the tapped point.
            if (view.getScale() > 2f) {
                view.zoomTo(1f);
            } 
            else 
            {
                view.zoomToPoint(3f, e.getX(), e.getY());
            }
            return true;
        }
    }
	
	
	/**
	 * 提醒图片读取错误
	 */
	private void alertImageWrong()
	{
		// Built on this activity; onPostExecute only calls this while the activity is not
		// finishing.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle("图片读取失败")
		.setMessage("请点击菜单里的刷新操作或者稍后重试")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.create().show();
	}
	
	
	/**
	 * 通过连接来下载数据
	 * @param linkIn   输入的下载连接
	 * @return dataIn  返回下载的数据流
	 */
	public InputStream readDataFromInternet(String linkIn) 
	{
		// Stays null on a non-200 response or on any exception, such as a malformed URL, an I/O
		// error or a non-HTTP connection failing the cast; doInBackground treats null as a failed
		// download.
		InputStream dataIn = null;
		try
		{
			URL url = new URL(linkIn);
			URLConnection conn = url.openConnection();

			HttpURLConnection httpConnection = (HttpURLConnection) conn;
			// getResponseCode connects and sends the request if that has not happened yet.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				Log.v(DebugName, "Http Ok");
				// The caller owns this stream and closes it after decoding.
				dataIn = httpConnection.getInputStream();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataIn;
	}
	
	/**
	 * 通过AsyncTask实现文件下载
	 *
	 */
	private class DownloadEarthquakeImage extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * Written in doInBackground on the worker thread and read in onPostExecute on the UI
		 * thread; AsyncTask makes the write visible across that hand-off.
		 */
		Bitmap bitmap = null;
		/**
		 * 该操作在运行之前弹出一个进度对话框
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Arguments: empty title, indeterminate, cancelable. Back can close the dialog, but
			// the download keeps running.
			progressShow = ProgressDialog.show(ViewImage.this, "", "下载数据,请稍后...",true,true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// 采用JAVA网络传输，从internet的到数据
			InputStream dataIn = readDataFromInternet(earthquakeImageLink);
			// 将数据解码为图像，然后关闭数据流
			if (dataIn != null)
			{
				// decodeStream returns null for data it cannot decode, which onPostExecute handles
				// like a failed download.
				bitmap = BitmapFactory.decodeStream(dataIn);
				try
				{
					dataIn.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
		
		/**
		 * 更新ImageView
		 */
		protected void onPostExecute(Void result) 
		{  
			// Runs on the UI thread, so the view update and the static list changes below all
			// happen on that one thread.
			super.onPostExecute(result);

			if (bitmap != null)
			{
				// 更新影响
				setImage(bitmap);
				// 加入到缓存列表里面，刷新时替换该连接的缓存
				int index = earthquakeImageLinkList.indexOf(earthquakeImageLink);
				// Checked again because a refresh or another screen's download may have cached
				// this link since onCreate looked.
				if (index == -1)
				{
					earthquakeImageBitmapList.add(bitmap);
					earthquakeImageLinkList.add(earthquakeImageLink);
				}
				else
					earthquakeImageBitmapList.set(index, bitmap);
				Log.v(DebugName, "the image count is "+String.valueOf(earthquakeImageBitmapList.size()));
			}
			else
			{
				Log.v(DebugName, "Failed to download earthquake image with the link of" + earthquakeImageLink);
				// 用户已离开该界面时不再提示
				if (!isFinishing())
					alertImageWrong();
			}
			// Already null when onDestroy closed the dialog first.
			if (progressShow != null)
			{
				progressShow.dismiss();
				progressShow = null;
			}
		}
	}
}
