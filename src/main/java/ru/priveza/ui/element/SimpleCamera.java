/*
 * Manages one photo taken through the system camera app. open() creates or reuses a single
 * MediaStore image entry, saves its URI in Settings and launches the capture intent; a later
 * update() decodes that entry into a bitmap shown in one or two image views. The stored URI and
 * two sample pixels are shared state that survives restarts, and init() loads them from the
 * constructor. Container views set through the setters react to a swipe down by discarding the
 * photo and to a tap by offering view, retake and delete actions. clear() drops the bitmap and
 * timestamps and notifies the listener.
 */
package ru.priveza.ui.element;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.ui.TouchListener;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.ImageUtils;

public class SimpleCamera {
	protected static final Logger logger = LoggerFactory.getLogger("GS.SimpleCamera");
			
    public static final int QUALITY = 80;
    public static final int IMAGE_SIZE = 560;
    public static final String TMP_NAME = "sphoto.jpg";

    /**
     * Time when update() last accepted a bitmap as new; it is compared against a five-minute limit
     * to expire a photo that keeps being re-decoded unchanged.
     */
    long captureTime;
    /**
     * Pixel values sampled at (100,100) and (200,200) from the last new photo, saved as
     * "capture.px1"/"capture.px2" so that an old image decoded again can be recognised.
     */
    int px1, px2;
    /**
     * The single MediaStore entry that every capture overwrites; null until open() creates it or
     * init() restores it.
     */
    Uri captureURI;
    private Bitmap photo;

    private ImageView view;
    /**
     * Set when the camera app is launched; update() decodes only within three minutes of it, and
     * clear() resets it to 0.
     */
    long openCameraTime; 
    private ImageView view2;
	private View containerView;
	private Animation hidePhotoAnimation;
	Context context;
	/**
	 * Called from clear(), whether the photo was deleted from the menu, swiped away or expired in
	 * update().
	 */
	public static interface Listener {
		public abstract void onPhotoDetach();
	}
	
	private Listener listener;
	
    /**
     * View снимка фото
     */
    private View containerView2;

    public SimpleCamera(Context context, Listener listener) {
    	this.context = context;
    	this.listener = listener;
    	// Loaded once and shared by the delete and swipe paths on every container.
    	this.hidePhotoAnimation = AnimationUtils.loadAnimation(context, R.anim.hide_photo_anim);
    	init();
	}
    /**
     * Создание фотографии
     */
    public void open() {
    	
        // The entry is created only once and then kept, so later captures write to the same URI
        // instead of adding new media rows.
        if (captureURI == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, TMP_NAME);
            captureURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            logger.debug("created captureURI: " + captureURI);
            //сохранить id в preferences
            Settings.getInstance().putString("capture_uri", captureURI.toString());
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI);
        // containerView must already be set through setContainerView, otherwise the next line
        // throws.
        context.startActivity(intent);
        // The container is shown before any photo is decoded; update() hides it again if no bitmap
        // is obtained.
        containerView.setVisibility(View.VISIBLE);
        if (containerView2 != null) {
        	containerView2.setVisibility(View.VISIBLE);
        }
        openCameraTime = System.currentTimeMillis();
    }
    
    public void setContainerView(View containerView) {
    	this.containerView = containerView;
    	setContainerListeners(containerView);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showMenu(View v) {
    	// PopupMenu needs API 11, so on older devices a tap goes straight to the image viewer.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	PopupMenu popup = new PopupMenu(context, v); 
			
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.photo_menu, popup.getMenu()); 
			popup.show();
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean isHandled = true;
					switch (item.getItemId()) {
					case R.id.photo_view:
						openCaptureView();
						break;
					case R.id.photo_capture:
						open();
						break;
					case R.id.photo_delete:
						// Delete follows the swipe-down path but without the tip callback.
						containerView.startAnimation(hidePhotoAnimation);
						containerView.setVisibility(View.GONE);
						clear();
						break;
					default:
						// Unknown items return false so the menu framework may handle them
						// elsewhere.
						isHandled = false;
					}
					return isHandled;
				}
			});
    	} else {
    		openCaptureView();
    	}
    }
    private void setContainerListeners(final View containerView) {
    	// A swipe down hides only the container it was made on; the other container, if any, keeps
    	// its visibility until the next update().
    	containerView.setOnTouchListener(new TouchListener(TouchListener.SWIPE_DOWN, new Runnable() {
			@Override
			public void run() {
				containerView.startAnimation(hidePhotoAnimation);
				containerView.setVisibility(View.GONE);
				clear();
				Tips.photo.onPhotoSwap();
			}
		}));
    	
    	containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
    }
    public void setContainerView2(View containerView2) {
    	this.containerView2 = containerView2;
    	setContainerListeners(containerView2);
    }
    public void setView2(ImageView view2) {
    	this.view2 = view2;
    }
    public void setView(ImageView view) {
    	this.view = view;
    }
    private void init() {
        //восстановить photo 
        if (captureURI == null) {
            try {
                String capture_uri = Settings.getInstance().getString("capture_uri");
                if (capture_uri != null) {
                	captureURI = Uri.parse(capture_uri);
                	
                    //проверить существует ли файл
                    Cursor cursor = context.getContentResolver().query(captureURI, null, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        logger.debug("capture exists: " + captureURI);
                    } else {
                        Settings.getInstance().remove("capture_uri"); 
                        captureURI = null;
                    }
                    if (cursor != null) cursor.close();
                }
            } catch (Exception e) {
                // Any failure while checking leaves no URI, so open() starts over with a new
                // entry.
                logger.error("", e);
                captureURI = null;
            }
        }
        // The default is 0 when nothing was saved, so a first photo whose two sample pixels are
        // both non-zero counts as new.
        px1 = Settings.getInstance().getInt("capture.px1", 0);
        px2 = Settings.getInstance().getInt("capture.px2", 0);
    }

    public Bitmap getPhoto() {
    	return photo;
    }
    public void openCaptureView() {
	    // Needs both a URI and a decoded photo, so after clear() or an expired photo the action
	    // does nothing.
	    if (captureURI != null && photo != null) {
	        Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        intent.setDataAndType(captureURI, "image/*");
	        context.startActivity(intent);
	    }
    }
    /**
     * Возвращает фото в base64
     */
	public String getPhotoBase64() {
		String photoBase64 = null;
        // Returns null when no photo is decoded; otherwise the bitmap is re-encoded as JPEG at
        // QUALITY 80 before Base64.
        if (photo != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
            byte[] byteArray = baos.toByteArray();
            
            photoBase64 =  Base64.encodeToString (byteArray, Base64.DEFAULT);
            logger.debug("photo length: "+byteArray.length + ", base64: " + photoBase64.length());
        }
        return photoBase64;
	}
	public void clear() {
		// captureURI and the saved pixels are kept, so the next open() reuses the same entry and
		// isNewPhoto still compares against the last accepted image.
		photo = null;
		captureTime = 0;
		openCameraTime = 0;
		if (listener != null) {
			listener.onPhotoDetach();
		}
	}
	public void update() {
		long startTime = System.currentTimeMillis();
		// Views and photo are reset first, so any path that fails to decode ends with empty views
		// and hidden containers.
		view.setImageBitmap(null);
		photo = null;
		if (view2 != null) {
	        view2.setImageBitmap(null);
		}
		// 3*60*1000 = 180000 ms. After clear() or in a fresh instance openCameraTime is 0, the
		// elapsed time is huge and nothing is decoded.
		if (captureURI != null && (System.currentTimeMillis() - openCameraTime) < 3*60*1000) {
    		try {
    			// An exception here or below is logged by the catch; if it comes after photo is
    			// assigned, photo stays set.
    			Bitmap capture = ImageUtils.decodeResampled(context, captureURI, IMAGE_SIZE);
                if (capture != null) {
	                int orientation = ImageUtils.getImageOrientation(context, captureURI);
	                logger.debug("capture: "+capture.getWidth()+"x"+capture.getHeight()+", orientation: " + orientation);
	                
	                photo = capture;
	                // Only orientation value 6 leads to a 90-degree rotation; other values keep
	                // the bitmap as decoded.
	                if (orientation == 6) {
	                	logger.debug("rotate 90 ");
	                	photo = ImageUtils.rotate90(capture);
	                }
	                view.setImageBitmap(photo);
	                if (view2 != null) {
	                	view2.setImageBitmap(photo);
	                }
                    // A new image restarts the five-minute window; 5*60*1000 = 300000 ms, so an
                    // unchanged image whose last new detection was six minutes ago is cleared.
                    if (isNewPhoto(photo)) {
                    	logger.debug("new photo");
                        captureTime = System.currentTimeMillis();
                        
                    } else
                        if (System.currentTimeMillis() - captureTime > 5*60*1000) {
                        	logger.debug("photo expired");
                            clear();
                            // clear() does not touch the image views, so they are emptied here.
                            view.setImageBitmap(null);
                            if (view2 != null) {
                                view2.setImageBitmap(null);
                            }
                        }
                } else {
                	logger.debug("capture is null");
                }
    		} catch (Exception e) {
    			logger.error("", e);	
    		}
		}

		// containerView must be set before update() runs; visibility follows whether a photo
		// survived the steps above.
		containerView.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        if (containerView2 != null) {
        	containerView2.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        }
		logger.debug("updated : "+(System.currentTimeMillis() - startTime)+"ms");
	}
	/**
	 * Проверить не старое ли фото
	 */
	private boolean isNewPhoto(Bitmap photo) {
	    // Both sample points need a bitmap at least 201 pixels wide and tall; smaller ones make
	    // getPixel throw, which update() catches and logs.
	    int px1_ = photo.getPixel(100, 100);
	    int px2_ = photo.getPixel(200, 200);
	    logger.debug("pixels:"+px1+"/"+px1_+", "+px2+"/"+px2_);
	    // Both pixels must differ; if only one changed, the photo counts as old and the stored
	    // samples stay as they were.
	    boolean isNewPhoto = (px1 != px1_ && px2 != px2_);
	    if (isNewPhoto) {
	    	px1 = px1_;
	    	px2 = px2_;
	    	// Saved so that init() restores the samples after a restart.
	    	Settings.getInstance().putInt("capture.px1", px1);
	    	Settings.getInstance().putInt("capture.px2", px2);
	    }
		return isNewPhoto;
	}
}
