/*
 * Shows live MJPEG camera streams on a SurfaceView: one camera full screen, two side by side, or
 * up to four in quadrants. Each start request clears pending tasks, interrupts the running render
 * task and queues a new MjpegViewThread on a one-thread pool. That task picks camera indexes,
 * starts one MjpegVideoThread per camera to pull frames over HTTP, and repaints from each stream's
 * latest bitmap or error until it is interrupted or the streams fail. The surface callbacks set
 * the shared size and surfaceDone flag that every paint path reads, and a non-empty error string
 * makes a run paint only that message.
 */
package com.elviTia.elviTia.uiControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorCamDetails;
import com.elviTia.elviTia.settings.IDorDataHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	public static final String TAG = "MJPEG";

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	

	SurfaceHolder holder;
	Context saved_context;
	/**
	 * Holds render tasks waiting for the single pool thread; startPlayback, stopPlayback and
	 * surfaceChanged reach into it directly.
	 */
	private BlockingQueue<Runnable> mWorkQueue;
	private ThreadPoolExecutor mThreadPool;
	
	/**
	 * Points at the pool thread while a render task runs and is reset to null when the task ends,
	 * so interrupting it stops only the task now drawing.
	 */
	public Thread mActiveThread;
	private ScaleToFit displayMode;
	/**
	 * When non-empty at the start of a run, no streams are opened and only this text is painted;
	 * the one-camera layout also copies a stream's error here before ending the loop.
	 */
	private String sErrMsg;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; every paint method returns before
	 * lockCanvas while it is false.
	 */
	private boolean surfaceDone = false;
	private List<IDorCamDetails> cams;
	// The ids of cams that the last run shows, in the order of their places on the view.
	private List<Integer> shownCamIds;
	
	/**
	 * Written by surfaceChanged and setSurfaceSize and read by the paint code to split the surface
	 * into one, two or four areas.
	 */
	private int dispWidth;
	private int dispHeight;


	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MjpegView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		holder = getHolder();
		saved_context = context;
		holder.addCallback(this);

		setFocusable(true);


		// Before layout the view reports 0 for both, so surfaceChanged supplies the real drawing
		// size later.
		dispWidth = getWidth();
		dispHeight = getHeight();
		displayMode = ScaleToFit.FILL;
		
		mWorkQueue = new LinkedBlockingQueue<Runnable>();
		// One core and one maximum thread over an unbounded queue, so render tasks run strictly
		// one after another.
		mThreadPool = new ThreadPoolExecutor(1, 1, 4, TimeUnit.SECONDS,
				mWorkQueue);
	}
	
	public void startPlayback() {
		// Dropping queued tasks first leaves only the task about to be submitted; the interrupt
		// then makes the running task's loop see Thread.interrupted() and exit, freeing the one
		// worker for it.
		mWorkQueue.clear();
		
		if(mActiveThread != null)
            mActiveThread.interrupt();
		
		mThreadPool.execute(new MjpegViewThread(holder, saved_context));
	}
	
	/**
	 * Only interrupts; the render task itself stops its video threads on the way out, so nothing
	 * is joined here.
	 */
	public synchronized void stopPlayback() {
		mWorkQueue.clear();
        if(mActiveThread != null)
            mActiveThread.interrupt();
	}
	
	public void showErrorMessage (String sErr)
	{
		// The new run sees a non-empty message, skips the streams and paints this text once the
		// surface exists.
		sErrMsg = sErr;
		startPlayback ();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		dispWidth = w;
		dispHeight = h;
		
		// Only tasks still waiting in the queue get the new size; setSurfaceSize writes the outer
		// fields, which the lines above have already set.
		MjpegViewThread[] threads=new MjpegViewThread[mWorkQueue.size()];
		mWorkQueue.toArray(threads);
		
		for (MjpegViewThread thread : threads) {
			if (thread!= null)
			{
				thread.setSurfaceSize(w, h);
			}
		}
		
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before stopPlayback so the interrupted task cannot start another lockCanvas on
		// the dying surface.
		surfaceDone = false;
		stopPlayback();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}
	
	public void startWithDefaultCams(){
		cams = IDorDataHelper.getInstance().getDefinedCams();
		// A leftover message would make the next run skip streaming, so both start methods clear
		// it.
		sErrMsg = null;
		startPlayback();
	}
	
	public void startWithCamList(List<IDorCamDetails> list)
	{
		sErrMsg = null;
		cams = list;
		startPlayback();
	}
	
	public String getCamName(int position)
	{
		String camName = null;
		// Maps a place on the view to a cam index through the last run's layout: with shownCamIds
		// [4, 5, 0, 1], position 1 gives cams.get(5); without a mapping the position is used as
		// the index.
		if(shownCamIds != null && position < shownCamIds.size())
			position = shownCamIds.get(position);
		if(cams != null && position < cams.size())
			camName = cams.get(position).camName;
		return camName;
	}
	
	public int getNumOfShownCam()
	{
		int camNum = 0;
		// Counts the whole cam list, which can be more than the four places a multi-cam layout
		// shows.
		if(cams != null)
			camNum =  cams.size();
		return camNum;
	}
	
	public void setDisplayModeKeepAspectRatio() {
		// Read only by the one-camera layout; CENTER keeps the frame's aspect ratio while FILL,
		// the default, stretches it.
		displayMode = ScaleToFit.CENTER;
	}
	//----------------------------------------------------------------------------------------------------------
	// class MjpegViewThread
	//----------------------------------------------------------------------------------------------------------
	public class MjpegViewThread implements Runnable {
		private SurfaceHolder mSurfaceHolder;
		private Context mContext;

		private boolean mRun = false;
		private Paint painter=null;
		private Matrix bmpScaleMat = null;
		/**
		 * Start angle of the loading arc, advanced on each paintLoadingCam call and shared by
		 * every loading tile drawn in the same frame.
		 */
		private int startAngle = 0;
		
		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mContext = context;
			startAngle = 0;
			bmpScaleMat = null;
			
			// One Paint is reused for arcs, names and error text; each paint method sets the
			// colour, size and style it needs before drawing.
			painter = new Paint();
			painter.setColor(0xff001f31);
			painter.setDither(true);           
			//render to surface only the outline of the shape, do not fill it
			painter.setStyle(Paint.Style.STROKE);
			//how the outline meets at the corners: sharp, round; or beveled
			painter.setStrokeJoin(Paint.Join.ROUND);
			//how the shape ends are drawn
			painter.setStrokeCap(Paint.Cap.ROUND);
			painter.setStrokeWidth(2);
		}

		/*
		 * scale bitmap according to display size
		 */	
		private Matrix bmpScaleMatrix(RectF bmpRect, RectF viewRect, ScaleToFit mode)
		{
			// Map the bitmap rect onto the view rect using the given mode.
			Matrix bmpMatrix = new Matrix();
			// With CENTER, a 640x480 frame in a 1080x1920 area scales by min(1080/640, 1920/480) =
			// 1.6875 to 1080x810 and is shifted down (1920-810)/2 = 555 to centre it; FILL scales
			// each axis on its own.
			bmpMatrix.setRectToRect(bmpRect, viewRect, mode);
			return bmpMatrix;
		}
		
		/*
		 * cache the new dimension of the SurfaceView
		 */
		public void setSurfaceSize(int w, int h) {
			// The paint code draws while holding the same lock, so a new size never lands halfway
			// through one frame.
			synchronized (mSurfaceHolder) {
				dispWidth = w;
				dispHeight = h;
			}
		}
		
		/*
		 * the main code entry point of the thread
		 */
		public void run() {
			// Recorded first so an interrupt from a newer request reaches this task even during
			// setup; an interrupt already pending ends it before any stream opens.
			mActiveThread = Thread.currentThread();
			
			if(Thread.interrupted())
				return;
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			mRun = true;
			
			List<MjpegVideoThread> threads = new ArrayList<MjpegVideoThread>();
		
			// An empty or missing list becomes an error message, which skips the stream setup
			// below and is painted instead.
			if(cams == null || cams.size() == 0) {
				sErrMsg = mContext.getString(R.string.cam_no_cam_def);
			}
			
			//create and start multiple video threads to read video stream
			if(sErrMsg == null || sErrMsg.length() == 0) {
				List<Integer> camIds = new ArrayList<Integer>();
				// Up to four cams are shown together; with four or fewer every index from 0 is
				// used in order.
				if (IDorDataHelper.getInstance().isMultiCam == true)
				{
					if (cams.size() <= 4)
					{
						for (int id = 0; id < cams.size(); id++)
							camIds.add(id);
					}
					else {
						// Four consecutive indexes wrap at the end of the list: with 6 cams and a
						// first id of 4 the order is 4, 5, 0, 1.
						Integer id=IDorDataHelper.getInstance().getCurrentMultiCamFirstCamId();
						
						camIds.add(id);
						
						if (++id >= cams.size())
							id = 0;
						camIds.add(id);
						
						if (++id >= cams.size())
							id = 0;
						camIds.add(id);
						
						if (++id >= cams.size())
							id = 0;
						camIds.add(id);
					}
				}
				else
				{
					// Single view shows the current cam only; an index outside the list is dropped
					// by the range check below, leaving no stream.
					Integer id=IDorDataHelper.getInstance().getCurrentCamId();
					camIds.add(id);
				}
				// Saved before streams start so getCamName can translate view positions while this
				// run draws.
				shownCamIds = camIds;
				
				// Checked between stream starts so a newer request stops further connections;
				// streams already started are stopped at the end of run.
				if (Thread.interrupted())
					mRun = false;
			
				for (int id : camIds) {
					// Out-of-range ids are skipped, so fewer threads than ids can result and the
					// layout follows the thread count.
					if ( mRun && id >= 0 && id < cams.size()) 
					{
						IDorCamDetails cam = cams.get(id);
						MjpegVideoThread videoTh = new MjpegVideoThread (cam.camUrl, cam.camName, cam.camUser, cam.camPass, cam.camRealm);
						videoTh.start();
						threads.add(videoTh);
					}
					
					if (Thread.interrupted())
						mRun = false;
				}
			
				
				// Three threads, and also zero, go to the four-area layout; with zero, errCount 0
				// equals size 0 there, which ends the loop once the surface exists.
				while (mRun) {
					if (Thread.interrupted()) {
						mRun = false;
						break;		
					}

					//paint the canvas according to the number of video threads
					if (threads.size() == 1)
						paintOneCam(threads.get(0));
					else
					if (threads.size() == 2)
						paintTwoCams(threads);
					else
						paintFourCams(threads);
				}

			}

			//if there is error message, paint the screen with the error message
			while (sErrMsg != null && sErrMsg.length() > 0) {
				if (!surfaceDone) {
					// A newer request or a stop interrupts the wait for the surface.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}

				// Paints the message once into the whole surface and leaves the loop; the loop
				// form only serves the wait for the surface above.
				Canvas c = mSurfaceHolder.lockCanvas();
				if ( c != null) {
					synchronized (mSurfaceHolder) {
						paintErrMsg(sErrMsg, c, new Rect(0, 0, dispWidth, dispHeight));
					}
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
				break;
			}
			
			//stop all the video threads
			for (MjpegVideoThread videoThread : threads) {
				if (videoThread!= null) {
					// Clearing the flag ends the video thread's read loop after its current frame;
					// the suspend flag covers threads that have not reached that loop yet.
					videoThread.isVideoStreamRunning = false;
					videoThread.suspendVideoStream = true;
					
					boolean retry = true;
			        while (retry) {
			            try {
			            	// Waits at most 10 ms per thread, so one blocked in a read can still
			            	// be running afterwards; the retry repeats only when the join itself
			            	// is interrupted.
			            	videoThread.join(10);
			            	retry = false;
			            }
			            catch (InterruptedException e) {
			            }
			        }
				}
			}
			
			// Cleared so later start or stop calls do not interrupt the pool thread while it runs
			// another task.
			mActiveThread = null;
		}
		
		/*
		 * paint the canvas as full screen image
		 */
		private void paintOneCam(MjpegVideoThread mjpegThread) {
			
			Bitmap bmp = null;
			boolean bCamLoading = false;
			Canvas c = null;
			
			if (!surfaceDone)
				return;

			try {
				bmp = mjpegThread.getBitmap();

				// No frame plus an error means the stream failed and the loop stops with that
				// message kept for the error paint; no frame and no error means it is still
				// connecting.
				if (bmp == null) {
					sErrMsg = mjpegThread.errMsg ();
					// could not connect to server
					if (sErrMsg != null)
						mRun = false; // stop thread
					else
						bCamLoading = true;// video stream not ready yet ....
				}

				if (mRun == false)
					return;

				c = mSurfaceHolder.lockCanvas();
				if (c != null) {
					synchronized (mSurfaceHolder) {
						c.drawColor(Color.BLACK);
						if (bCamLoading)// paint loading animation
							paintLoadingCam(c, mjpegThread.getCamName(),
									c.getWidth() / 2, c.getHeight() / 2);
						else {// paint the video
							// Built once per render task from the first frame's size and the
							// surface size at that moment, then reused for every later frame.
							if (bmpScaleMat == null)
								bmpScaleMat = bmpScaleMatrix(new RectF(0.0f,
										0.0f, bmp.getWidth(), bmp.getHeight()),
										new RectF(0.0f, 0.0f, dispWidth,
												dispHeight), displayMode);
							c.drawBitmap(bmp, bmpScaleMat, null);
							// Name is centred 30 px above the bottom edge of the canvas,
							// independent of where the scaled frame ends.
							paintCamName(c, mjpegThread.getCamName(),
									c.getWidth() / 2, c.getHeight() - 30, 30);
						}
					}
				}
			} finally {
				// Posting in finally returns the canvas even when drawing throws, since a locked
				// canvas blocks later lockCanvas calls.
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c); // unlock the canvas
			}

			// Surface lost during this frame: a short pause keeps the render loop from spinning
			// before it sees the interrupt.
			if (!surfaceDone) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// kept, so the render loop sees the stop
					Thread.currentThread().interrupt();
				}
			}
		}
	
		/*
		 * paint the canvas as two vertical views
		 */
		private void paintTwoCams(List<MjpegVideoThread> threads)
		{
			Bitmap bmp1 = null;
			Bitmap bmp2 = null;
			String sErr1 = null;
			String sErr2 = null;
			Canvas c = null;
			
			if (!surfaceDone)
				return;

			try {
				bmp1 = threads.get(0).getBitmap();
				if ( bmp1 == null)
					sErr1 = threads.get(0).errMsg ();
				bmp2 = threads.get(1).getBitmap();
				if ( bmp2 == null)
					sErr2 = threads.get(1).errMsg ();
					
				// Only when both streams have failed does the run end; one failed half keeps
				// drawing its message beside the live one.
				if (sErr1 != null && sErr2 != null)
				{
					mRun = false;
					c = mSurfaceHolder.lockCanvas ();
					if ( c != null)
					{
						synchronized (mSurfaceHolder) {
							paintErrMsg(sErr1, c, new Rect(0, 0, dispWidth/2, dispHeight));
							paintErrMsg(sErr2, c, new Rect(dispWidth/2, 0, dispWidth, dispHeight));
						}				
					}
					// The finally block still posts the canvas holding both messages before the
					// loop exits on mRun.
					return;  //must exit thread
				}
				
				if (mRun == false)
					return;
					
				c = mSurfaceHolder.lockCanvas ();
				if ( c != null)
				{
					synchronized (mSurfaceHolder) {
						c.drawColor(Color.BLACK);
						if (bmp1 != null)
						{
							// Left half ends one pixel short of the middle and the right half
							// starts one pixel past it, leaving a two-pixel black gap.
							Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp1.getWidth(), bmp1.getHeight()),
									new RectF(0.0f, 0.0f, dispWidth/2 - 1, dispHeight), ScaleToFit.CENTER);
							// The bitmap point half-way across and 20 px above its bottom is
							// mapped to screen, so the name sits at the bottom centre of the
							// scaled frame wherever CENTER placed it.
							float [] pts = {bmp1.getWidth()/2, bmp1.getHeight() - 20};
							mat.mapPoints(pts);
							c.drawBitmap(bmp1, mat, null);
							paintCamName (c, threads.get(0).getCamName(), pts[0], pts[1], 30);
						}
						else
						if (sErr1 != null)
							paintErrMsg(sErr1, c, new Rect(0, 0, dispWidth/2 - 1, dispHeight));
						else
							paintLoadingCam (c, threads.get(0).getCamName(), dispWidth/4, dispHeight/2);
						
						if (bmp2 != null)
						{
							Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp2.getWidth(), bmp2.getHeight()),
									new RectF(dispWidth/2 + 1, 0.0f, dispWidth, dispHeight), ScaleToFit.CENTER);
							float [] pts = {bmp2.getWidth()/2, bmp2.getHeight() - 20};
							mat.mapPoints(pts);
							c.drawBitmap(bmp2, mat, null);
							paintCamName (c, threads.get(1).getCamName(), pts[0], pts[1], 30);
						}
						else
						if (sErr2 != null)
							paintErrMsg(sErr2, c, new Rect(dispWidth/2 + 1, 0, dispWidth, dispHeight));
						else
							paintLoadingCam (c, threads.get(1).getCamName(), 3*dispWidth/4, dispHeight/2);
					}				
				}
			} finally { 
				if (c != null) mSurfaceHolder.unlockCanvasAndPost(c); //unlock the canvas	
			}

			if (!surfaceDone)
			{
				try {
					Thread.sleep (50);  
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}
		
		/*
		 * paint the canvas as four views
		 */
		private void paintFourCams (List<MjpegVideoThread> threads)
		{
			Canvas c = null;
			int ii = 0;
			int errCount = 0;
			
			if (!surfaceDone)
				return;

			// Unlike the other layouts, no try/finally guards this canvas; it is posted after the
			// loop.
			c = mSurfaceHolder.lockCanvas ();
			if ( c != null)
			{					
				synchronized (mSurfaceHolder) {
					c.drawColor(Color.BLACK);
					ii = 0;
					
					// ii counts the thread's place: 0 top-left, 1 top-right, 2 bottom-left, 3
					// bottom-right; each quadrant is stretched with FILL, and with three threads
					// the bottom-right stays black.
					for(MjpegVideoThread videoThread : threads)
					{
						Bitmap bmp = videoThread.getBitmap();
						String sErr = videoThread.errMsg (); 
						
						// A failure seen earlier in this frame cannot set mRun here, so this check
						// only reacts to a stop made before the frame began.
						if (mRun == false)// is the thread about to stop 
							break;
						
						if (ii == 0)
						{
							if(bmp != null)
							{
								Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp.getWidth(), bmp.getHeight()),
										new RectF(0.0f, 0.0f, dispWidth/2, dispHeight/2), ScaleToFit.FILL);
								c.drawBitmap(bmp, mat, null);
							
								paintCamName (c, threads.get(ii).getCamName(), dispWidth/4, dispHeight/2 - 15, 20);
							}
							else
							if (sErr != null)
							{
								errCount = errCount + 1;
								paintErrMsg(sErr, c, new Rect(0, 0, dispWidth/2, dispHeight/2));
							}
							else
								paintLoadingCam (c, threads.get(ii).getCamName(), dispWidth/4, dispHeight/4);
						}
						else
						if (ii == 1)
						{
							if(bmp != null)
							{
								Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp.getWidth(), bmp.getHeight()),
										new RectF(dispWidth/2, 0.0f, dispWidth, dispHeight/2), ScaleToFit.FILL);
								c.drawBitmap(bmp, mat, null);
							
								paintCamName (c, threads.get(ii).getCamName(), 3*dispWidth/4, dispHeight/2 - 15, 20);
							}
							else
							if (sErr != null)
							{
								errCount = errCount + 1;
								paintErrMsg(sErr, c, new Rect(dispWidth/2, 0, dispWidth, dispHeight/2) );
							}
							else
								paintLoadingCam (c, threads.get(ii).getCamName(), 3*dispWidth/4, dispHeight/4);
						}
						else
						if (ii == 2)
						{
							if(bmp != null)
							{
								Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp.getWidth(), bmp.getHeight()),
										new RectF(0.0f, dispHeight/2, dispWidth/2, dispHeight), ScaleToFit.FILL);
								c.drawBitmap(bmp, mat, null);
							
								paintCamName (c, threads.get(ii).getCamName(), dispWidth/4, dispHeight - 15, 20);
							}
							else
							if (sErr != null)
							{
								errCount = errCount + 1;
								paintErrMsg(sErr, c, new Rect(0, dispHeight/2, dispWidth/2, dispHeight) );
							}
							else
								paintLoadingCam (c, threads.get(ii).getCamName(), dispWidth/4, 3*dispHeight/4);
						}
						
						if (ii == 3)
						{
							if(bmp != null)
							{
								Matrix mat = bmpScaleMatrix(new RectF(0.0f, 0.0f, bmp.getWidth(), bmp.getHeight()),
										new RectF(dispWidth/2, dispHeight/2, dispWidth, dispHeight), ScaleToFit.FILL);
								c.drawBitmap(bmp, mat, null);
							
								paintCamName (c, threads.get(ii).getCamName(), 3*dispWidth/4, dispHeight - 15, 20);
							}
							else
							if (sErr != null)
							{
								errCount = errCount + 1;
								paintErrMsg(sErr, c, new Rect(dispWidth/2, dispHeight/2, dispWidth, dispHeight) );
							}
							else
								paintLoadingCam (c, threads.get(ii).getCamName(), 3*dispWidth/4, 3*dispHeight/4);
						}
						ii = ii + 1;
					}
				}
			}

			if (c != null) mSurfaceHolder.unlockCanvasAndPost(c); //unlock the canvas	
			
			// Loop ends only when every shown stream has an error; any live or loading stream
			// keeps the layout running.
			if(errCount == threads.size ())
				mRun = false;
			else
			if (!surfaceDone)
			{
				try {
					Thread.sleep (50);  
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}
	
		/*
		 * paint the camera name at the bottom of the view
		 */
		private void paintCamName (Canvas c, String camName, float x, float y, int textSize)
		{
			// Empty or null names draw nothing, which leaves the painter's settings unchanged too.
			if(camName == null || camName.length() <= 0 )
				return;
			
			painter.setColor(Color.BLACK);
			painter.setTextAlign (Paint.Align.CENTER);
			painter.setTextSize (textSize);
			painter.setTypeface(Typeface.DEFAULT_BOLD);
			// A white shadow offset 1 px right and 2 px up outlines the black text; setting radius
			// 0 afterwards removes the shadow for later drawing.
			painter.setShadowLayer(0.1f, 1, -2, Color.WHITE);
			c.drawText(camName, x, y, painter);
			painter.setShadowLayer(0.0f, 1, -2, Color.WHITE);
		}
		

		/*
		 * paint loading animation graph
		 */
		public void paintLoadingCam (Canvas c, String camName, float x, float y)
		{
			// Sizes come from the whole canvas height, not the tile, so a loading tile in the
			// four-area layout uses the same radius as full screen.
			int radius = c.getHeight()/6;
			
			
			painter.setColor(Color.WHITE);
			// A 60-degree white wedge is drawn, then a black circle of half the radius covers its
			// centre, leaving a rotating ring segment.
			c.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius), startAngle, 60, true, painter);
			painter.setColor(Color.BLACK);
			painter.setStyle(Paint.Style.FILL);
			c.drawOval(new RectF(x - radius/2, y - radius/2, x + radius/2, y + radius/2), painter);
			
			// Ten degrees per call; the angle returns to 0 once it passes 360, i.e. after reaching
			// 370.
			startAngle = startAngle + 10;
			if (startAngle > 360)
				startAngle = 0;
			
			painter.setColor(Color.WHITE);
			painter.setTextAlign (Paint.Align.CENTER);
			painter.setTextSize (radius/5);
			painter.setTypeface(Typeface.DEFAULT_BOLD);
			c.drawText("Loading " + camName, x, y + 4*radius/3, painter);
		}
		
		/*
		 * paint the error message on a rect view of the canvas
		 */
		private void paintErrMsg (String msg, Canvas c, Rect area)
		{
			// Background is drawn in black with whatever style the shared painter currently holds,
			// before the text is sized.
			painter.setColor(Color.BLACK);
			c.drawRect (area, painter);
			
			if (msg == null || msg.length() <= 0)
				return;
			
			Rect textRect = new Rect ();
			painter.getTextBounds(msg, 0, msg.length(), textRect);
			int xPos=area.centerX();  
		    // Adding half of (descent + ascent), a negative sum, moves the baseline down so the
		    // text is centred vertically; it uses the painter's text size from before this call.
		    int yPos=(int) (area.centerY() - ((painter.descent() + painter.ascent()) / 2)) ;
		    painter.setColor(Color.WHITE);
		    painter.setTextAlign(Paint.Align.CENTER);
		    int textSize=0;
		    // Grows the size one step at a time until the text spans the area width minus 40 px,
		    // e.g. stopping at 18 if that is the first size measuring at least 500 px in a 540 px
		    // area; a very narrow area stops at size 1.
		    do {
		    	textSize++;
		    	painter.setTextSize (textSize);
		    }while (painter.measureText(msg) < (area.width() - 40));
		    // Capped at 25 so short messages in wide areas stay readable rather than filling the
		    // width.
		    if(textSize > 25)
		    	textSize = 25;
		    
		    painter.setTextSize (textSize);
		    c.drawText(msg, xPos, yPos, painter);

		}

		
		/**
		 * Owns one HTTP connection and keeps only the newest decoded frame; the render thread
		 * polls getBitmap and errMsg instead of being notified.
		 */
		public class MjpegVideoThread extends Thread {
			private String errMsg=null;
			private String camName=null;
			private String camUrl = null;
			private String camUser = null;
			private String camPass = null;
			private Bitmap newBmp=null;
			/**
			 * Set true after a 200 response and read by the frame loop; the render thread clears
			 * it to end the stream.
			 */
			public volatile boolean isVideoStreamRunning=false;
			/**
			 * Lets the render thread cancel a stream that has not begun reading yet; it is checked
			 * once, just before the frame loop.
			 */
			public volatile boolean suspendVideoStream;
			
			public MjpegVideoThread (String url, String name, String user, String pass, String realm) {
				camName=name;
				camUrl = url;
				errMsg=null;
				newBmp=null;
				suspendVideoStream = false;
				camUser = user;
				camPass = pass;
			}
			
			public String getCamName ()
			{
				return camName;
			}
			
			public String errMsg ()
			{
				return errMsg;
			}
			
			public Bitmap getBitmap ()
			{
				return newBmp;
			}
			
			/*
			 * main code for reading the video stream by this thread.
			 */
			public void run() {
				// A null frame with a null error tells the render thread the camera is still
				// loading; any failure path sets errMsg so the tile switches to an error.
				MjpegInputStream mis = null;
				InputStream is = null;
				HttpURLConnection connection = null;
				isVideoStreamRunning = false;
				try {
					//connect
					if(camUrl == null || camUrl.length() <= 1) {
						isVideoStreamRunning = false;
						// URLs of one character or less are refused before any network call.
						errMsg = mContext.getString(R.string.cam_url_empty);
						return;
					}
					
				     URL url = new URL(camUrl);
				     connection = (HttpURLConnection) url.openConnection();
				     // Read timeout of 10 s bounds how long a stalled stream blocks
				     // readMjpegFrame; connect timeout of 15 s bounds the initial connection.
				     connection.setReadTimeout(10000); 
				     connection.setConnectTimeout(15000);
				     connection.setRequestMethod("GET");
				     connection.setDoInput(true);

				     // Basic auth header is sent only when both user name and password are
				     // non-empty.
				     if(camUser != null && camUser.length() > 0
				    		 &&	camPass != null && camPass.length() > 0)
				     {
				    	 String creds = camUser + ":" + camPass;
				    	 // NO_WRAP keeps the encoded credentials on one line, as a header value
				    	 // needs.
				    	 String auth = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
				    	 connection.setRequestProperty("Authorization", "Basic "	+ auth);
				     }
				     
				     connection.connect();
				     
				     // Any status but 200 is reported as a connection failure, without reading the
				     // body.
				     if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				     {
						isVideoStreamRunning = false;
						errMsg = mContext.getString(R.string.cam_can_not_connect)	;
						return;
					}
				    	 
				     isVideoStreamRunning = true;
				     is = new BufferedInputStream(connection.getInputStream()); 
				     mis = new MjpegInputStream(is);
				     mis.setSkip (1);
				     
				     // Covers a stop requested while connecting: the loop is skipped and the
				     // finally block closes the connection.
				     if( suspendVideoStream == true)
				    	 isVideoStreamRunning = false;
				     
				     //read out the video stream
				     while (isVideoStreamRunning) {
				    	 // A failed read (the camera dropped the stream or stopped sending) is logged
				    	 // and ends the stream: the error replaces the last frame.
				    	 try {
				    		 // Each read replaces the previous frame, so the painter always draws
				    		 // the latest one and skipped frames are simply dropped.
				    		 newBmp = mis.readMjpegFrame();
				    	 } catch (IOException e) {
				    		 e.printStackTrace(); 
				    		 newBmp = null;
				    		 errMsg = mContext.getString(R.string.cam_can_not_connect);
				    		 isVideoStreamRunning = false;
				    	 }
				     
				     }

				} catch (Exception e) {
					e.printStackTrace();
					// Catches everything from URL parsing to connect and response failures, all
					// reported with the same connection message.
					errMsg = mContext.getString(R.string.cam_can_not_connect)	;
					isVideoStreamRunning = false;
				}
				finally {
					// Closes the frame reader, the buffered stream and the connection in that
					// order, whichever of them were created before the exit.
					try {
						if ( mis != null ) mis.close();
						if ( is != null ) is.close();
						if ( connection != null )
							connection.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
}
