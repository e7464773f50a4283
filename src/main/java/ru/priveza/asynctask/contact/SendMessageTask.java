/*
 * Sends a request or a location check-in for one contact in the background, animates a progress
 * bar on a send panel that slides open, and gives the user a short window to cancel. The
 * constructor opens the panel and wires up the cancel button. doInBackground starts a separate
 * animation thread, waits out the cancel window, then calls the API. onProgressUpdate and
 * onPostExecute run on the UI thread and both end in doFinish, which closes the panel and then
 * tells the listener. The flags isUserCanceled and isFinished are shared by the UI thread, the
 * background thread and the animation thread, and they decide when each loop stops.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.TimeConstants;
import ru.priveza.asynctask.NotifyTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Position;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.ui.anim.CloseScaler;
import ru.priveza.ui.anim.OpenScaler;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.CalendarUtil;

public class SendMessageTask extends NotifyTask<Void, Integer, Object> {

	private static final int FINISH_PROGRESS_BAR_TIME = 500;

	/**
	 * The time over which the bar fills linearly to MAX_PROGRESS_BAR; after 2500 ms the progress
	 * is 2500*100/5000 = 50.
	 */
	private final static int FAST_SEND_DURATION = 5000;
	//задержка перед отправкой, в течение которой её можно отменить
	private final static int SEND_DELAY = 2000;
	private final static int MAX_PROGRESS_BAR = 100;
	/**
	 * If the send is not finished after 30 s, the animation thread publishes -1, which
	 * onProgressUpdate treats as an IO error.
	 */
	private final static int SEND_TIMEOUT = 30000;
	/**
	 * 40 is the progress reached just as SEND_DELAY ends (2000*100/5000), so onProgressUpdate
	 * hides the cancel button once the cancel window has passed.
	 */
	private final static int SEND_DELAY_PROGRESS_BAR = 40;

	private final int contactID;
	private final Position position;
	private final Activity activity;
	private final View rootView;
	private final ProgressBar progressBar;
	private final View sendPanel;

	/**
	 * Raised by the cancel button, by setUserCanceled, or by the animation thread when the task is
	 * cancelled from outside. If it is raised before SEND_DELAY ends, the API call is skipped and
	 * the bar winds back to zero.
	 */
	private boolean isUserCanceled = false;
	/**
	 * Set once the API call returns or throws; it stops the linear fill so the animation thread
	 * can run the closing ramp.
	 */
	private boolean isFinished = false;
	
	private PlacesMgr placesMgr;

	public void setUserCanceled(boolean isUserCanceled) {
		this.isUserCanceled = isUserCanceled;
	}

	protected static final Logger logger = LoggerFactory.getLogger("GS.SendMessageTask");

	public SendMessageTask(final int contactID, final Position position, 
			final Activity context, final View rootView,
			SendMessageTaskResultListener listener) {
		super(listener);
		if (position != null) {
			logger.debug("position: " + position);
		}
		this.contactID = contactID;
		this.position = position;
		this.activity = context;
		this.rootView = rootView;

		// The cast requires the application context to be the App class.
		this.placesMgr = ((App) activity.getApplicationContext()).getPlacesMgr();
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.sendProgressBar);
		this.sendPanel = rootView.findViewById(R.id.sendPanel);

		OpenScaler openAnimation = new OpenScaler(this.activity.getApplicationContext(), 1f, 1f, 0, 1f, 500, this.sendPanel);
        sendPanel.startAnimation(openAnimation);
        
        rootView.findViewById(R.id.cancelSendButton).setVisibility(View.VISIBLE);
        // A click only raises the flag; the background loops poll it every 10 ms rather than being
        // interrupted.
        rootView.findViewById(R.id.cancelSendButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				isUserCanceled = true;
			}
		});
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		// This one start time drives the progress fill and also decides, at the end, whether to
		// wait for the closing ramp.
		final long start = System.currentTimeMillis();
		
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				// Publishes a new percentage about every 10 ms (MAX_PROGRESS_BAR/10) until the
				// send is cancelled, finished or timed out.
				while (true) {
					if (isCancelled()) { //отменен снаружи из активности
						SendMessageTask.this.isUserCanceled = true;
						break;
					}
					long now = System.currentTimeMillis();
					int dur = (int)(now - start);
					//пора ли завершаться отправке
					if (isCancelled() || isUserCanceled || isFinished) {
						break;
					} else if (dur > SEND_TIMEOUT && !isFinished) {
						publishProgress(-1);
						break;
					} else {
						// Turns elapsed milliseconds into a percentage of FAST_SEND_DURATION,
						// capped at 100; 7000 ms gives 140, which is shown as 100.
						dur = dur * MAX_PROGRESS_BAR / FAST_SEND_DURATION;
						int progress = dur > MAX_PROGRESS_BAR ? MAX_PROGRESS_BAR : dur;
						publishProgress(progress);
						try {
							Thread.sleep(MAX_PROGRESS_BAR/10);
						} catch (InterruptedException e) {}
					}
				}
				// A fresh start time for the closing ramp, which begins from whatever progress the
				// bar currently shows.
				long start = System.currentTimeMillis();
				int now_progress = progressBar.getProgress();
				if (isUserCanceled) {
					while (true) {
						long dur = System.currentTimeMillis() - start;
						if (dur > FINISH_PROGRESS_BAR_TIME) {
							progressBar.setProgress(0);
							break;
						} else {
							// Winds the bar down linearly to zero over FINISH_PROGRESS_BAR_TIME;
							// starting from 30, after 250 ms it shows 30 - 30*250/500 = 15.
							dur = now_progress - now_progress * dur / FINISH_PROGRESS_BAR_TIME;
							int progress = (int) (dur > 0 ? dur : 0);
							publishProgress(progress);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {}
						}
					}
				} else if (isFinished) {
					long while_dur = System.currentTimeMillis() - start;
					if (while_dur < FAST_SEND_DURATION) {
						while (true) {
							long dur = System.currentTimeMillis() - start;
							if (dur > FINISH_PROGRESS_BAR_TIME) {
								progressBar.setProgress(MAX_PROGRESS_BAR);
								break;
							} else {
								// Fills the bar from its current value up to 100 over 500 ms;
								// starting from 60, after 250 ms it shows 60 + 250*40/500 = 80.
								dur = dur * (MAX_PROGRESS_BAR - now_progress) / FINISH_PROGRESS_BAR_TIME;
								int progress = (int) (now_progress + (dur > 0 ? dur : 0));
								publishProgress(progress);
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {}
							}
						}
					}
				}
			}
		}).start();

		// The cancel window: polls every 10 ms for up to SEND_DELAY, so the cancel button can stop
		// the send before any network call is made.
		long startLoop = System.currentTimeMillis();
		long delay = 0;
		while (true) {
			if (isUserCanceled || (delay = System.currentTimeMillis() - startLoop) >= SEND_DELAY) {
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
		}
		
		List<HistoryItem> historyItems = null;
		// isCancelled also covers cancel() called from the activity, or from the timeout branch in
		// onProgressUpdate.
		if (!isUserCanceled && !isCancelled()) {
			try {
				// With no connection, the failure becomes an ApiNoConnectionException, so
				// onPostExecute handles it like any other API error.
				if (!AndroidUtils.hasInternetConnection(activity.getApplicationContext())) {
					throw new ApiNoConnectionException();
				}
				
				ApiMgr apiMgr = App.getApiMgr(activity
						.getApplicationContext());
				// A null position means a plain request; otherwise the task sends a check-in at
				// that position.
				if (position == null) {
					logger.debug("Sending request");
					historyItems = apiMgr.request(contactID);
					Settings.getInstance().setLastRequestTime();
                } else {
                	logger.debug("Sending location position " + position);
                    historyItems = apiMgr.checkin(contactID, position);
                    // Settings.onCheckin is recorded only for contact IDs above 50.
                    if (contactID > 50) {
						Settings.getInstance().onCheckin(position);
					}
				}
				
				AndroidUtils.vibrate(activity, TimeConstants.SUCCESS_MESSAGE_SEND_VIBRO_DURATION);
				isFinished = true;
			} catch (ApiException e) {
				isFinished = true;
				logger.error(e.getMessage());
				return e;
			}
		}

		long now = System.currentTimeMillis();
		
		// Waits FINISH_PROGRESS_BAR_TIME so the closing ramp can play before onPostExecute closes
		// the panel. The wait is skipped when a completed send already took FAST_SEND_DURATION or
		// longer.
		if (isUserCanceled || (int) (now - start) < FAST_SEND_DURATION) {
			try {
				Thread.sleep(FINISH_PROGRESS_BAR_TIME);
			} catch (InterruptedException e) {}
		}
		
		// Stays null when the user cancelled, because the API was never called.
		return historyItems;
	}
	
	/**
	 * Adds onFinish, which doFinish calls once the panel has closed after a send that was not
	 * cancelled.
	 */
	public interface SendMessageTaskResultListener<Result> extends TaskResultListener<Result> {
		public void onFinish();
	}
	

	@Override
	protected void onProgressUpdate(Integer... value) {
		// A negative value is the timeout signal: the task shows an IO error, closes the panel and
		// cancels itself with interruption.
		if (value[0].intValue() < 0) {
			Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
			doFinish();
			cancel(true);
		} else {
			progressBar.setProgress(value[0].intValue());
			if (value[0] > SEND_DELAY_PROGRESS_BAR) {
				rootView.findViewById(R.id.cancelSendButton).setVisibility(View.INVISIBLE);
			}
			if (position != null) {
				// The button stays pressed while the send is running and is released once it is
				// cancelled or finished.
				rootView.findViewById(R.id.checkinButton).setPressed(isUserCanceled || isFinished ? false : true);
			} else {
				rootView.findViewById(R.id.requestButton).setPressed(isUserCanceled || isFinished ? false : true);
			}
		}
	}

	@Override
	protected void onPostExecute(Object res) {
		// If the activity is closing, all result handling is skipped and the task is treated as
		// cancelled.
		if (activity.isFinishing()) {
			onCancelled();
			return;			
		}
		// Only a non-empty list counts as success. A null result (cancelled) or an empty list goes
		// straight to doFinish with no notification.
		if (res != null && res instanceof List && !((List<?>)res).isEmpty()) {
			@SuppressWarnings("unchecked")
			List<HistoryItem> resultList = (List<HistoryItem>) res;
			
            App.getAppCache(activity).putHistory(contactID, resultList);
            
            // The first history item stands for this send; an outgoing item that carries a
            // position triggers the check-in follow-up.
            Position checkinPos = resultList.get(0).getPosition();
            
			if (checkinPos != null && !resultList.get(0).isIncoming()) {
				afterCheckinActions(checkinPos);
            }
            
            //hand in results
            notifySuccess(resultList);
			App.getAppCache(activity).setContactViewedTime(contactID);

		} else if (res instanceof ApiException) {
			String errorMessage;
			if (res instanceof ApiNoConnectionException) {
				errorMessage = activity.getString(R.string.error_no_internet);
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			} else if (res instanceof ApiIOException) {
				errorMessage = activity.getString(R.string.error_io);
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			} else if (((ApiException) res).getErrorCode() == 1310) {
				errorMessage = activity.getString(R.string.billing_locked_dialog_title);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.billing_locked_dialog_message))
						.setTitle(activity.getString(R.string.billing_locked_dialog_title))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.billing_subs_renew), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								ContactInfo contact = App.getAppCache(activity).getContact(contactID);
								String settingsPage = contact.getSettingsPage();
									// The access token is appended with "&" only when the settings
									// page URL does not already contain it.
									if (!settingsPage.contains("accessToken")) {
										settingsPage += "&accessToken=" + Settings.getInstance().getAccessToken();
									}
									Intent i = new Intent(activity, WebViewActivity.class);
									i.putExtra("url", settingsPage);
									i.putExtra("hor_transition", true);
									i.putExtra("title", contact.getName());
									activity.startActivity(i);
							}
						})
						.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				errorMessage = activity.getString(R.string.error_common);
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				AndroidUtils.sendACRALog("Error sending message to " + contactID, (ApiException) res);
			}
			// Every error branch reports its message to the listener before the panel closes.
			notifyError(errorMessage);
		}
		doFinish();
	}

	/**
	 * Stores the confirmed check-in position for this contact, then decides whether to offer
	 * naming the place.
	 */
	private void afterCheckinActions(Position checkinPos) {
		placesMgr.saveCheckin(contactID, new Position(checkinPos));

		boolean secondCheckinInThisPlace = false;
		if (placesMgr.getCheckinsCountIn(checkinPos) > 1) {
			secondCheckinInThisPlace = true;
		}
		
        // Offers to save the place only when the user has at most one own place, the position has
        // id 0, is accurate with a positive radius, and this is at least the second check-in
        // there. The suggested name is work or home, depending on CalendarUtil.isWorkTime.
        if (placesMgr.getMyPlaces().size() <= 1 && 
        		checkinPos.getId() == 0 &&
        		checkinPos.isAccuracy() && 
        		checkinPos.getRadius() > 0 && 
        		secondCheckinInThisPlace) {
            String placeName = CalendarUtil.isWorkTime() ? activity.getString(
                    R.string.placemark_work)
                    : activity
                            .getString(R.string.placemark_home);
            //show dialog to name your place
            App.showSavePlaceDialog(activity, placeName, checkinPos.getLat(), 
            		checkinPos.getLng(), null);
        }
		
	}

	/**
	 * Closes the panel over 500 ms. The listener hears nothing until the animation ends: it then
	 * gets onFinish for a completed or failed send, or notifyCancel when the user cancelled.
	 */
	private void doFinish() {
		CloseScaler closeAnimation = new CloseScaler(1f, 1f, 1f, 0, 500, sendPanel);
		closeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				if (!isUserCanceled) {
					if (listener!=null) ((SendMessageTaskResultListener<Object>) listener).onFinish();
				} else {
					if (listener!=null) notifyCancel();
				}
			}
		});
		sendPanel.startAnimation(closeAnimation);
        if (position != null) {
            rootView.findViewById(R.id.checkinButton).setPressed(false);
        } else {
            rootView.findViewById(R.id.requestButton).setPressed(false);
        }
	}
}
