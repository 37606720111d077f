/*
 * Lets the user set a volume in dB between a minimum and a maximum, capped by a limit, through a
 * wheel, the volume keys and a bar image. Wheel positions from -1 to 1 map piecewise linearly onto
 * volume, with midValue as the wheel position of 0 dB; volume maps onto a bar fraction the same
 * way. Wheel callbacks and key presses update volume, the text, the bar and the info icon, and
 * report to the VolumeListener with seeking true. Changes also reschedule the debouncer, whose
 * callback reports the settled volume with seeking false; isSettled turns true once it stops
 * running.
 */
package ui.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.DelayedAction;
import app.player.config.Settings;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;

import it.sephiroth.android.wheel.view.Wheel;

import dialog2.ControlDialog;

import java.util.Calendar;
import java.util.Locale;

public class VolumePickerDialog extends ControlDialog implements Wheel.OnScrollListener, Wheel.OnLayoutListener, View.OnClickListener {
	public static final String TAG = "v.m1";
	public final DelayedAction debouncer = new DelayedAction();
	public TextView valueText;
    public ImageView barImage;
    public ImageView infoImage;
	public CheckBox checkBox;
	public Wheel wheel;
	public Bitmap bitmapFull;
	public Bitmap bitmapEmpty;
    public Bitmap bitmapMute;
    public Bitmap bitmap0db;
    public Bitmap bitmapM10db;
    public Bitmap bitmapM20db;
    public Bitmap bitmapM30db;
	public float volume;
	public float minVolume;
	public float maxVolume;
	public float limitVolume;
    public float midValue;
	/**
	 * Volume when the current scroll began; onScroll measures jumps of more than 1 dB above -12 dB
	 * against it.
	 */
	public float scrollAnchor;	
	/**
	 * Each row holds {offset, slope} of a line. Row 0 covers values up to 0 dB (or the wheel up to
	 * midValue), and row 1 covers the rest.
	 */
	public float[][] volumeToWheelSegments;
	public float[][] wheelToVolumeSegments;
	public float[][] volumeToBarSegments;
	public VolumeListener listener;
	public boolean muted;
	public boolean atLimit;
	public boolean lowVolume;
	/**
	 * Width in pixels of the last drawn bar, -1 until the first draw, so updateBarImage can skip
	 * redrawing an unchanged width.
	 */
	public int lastBarWidth;
	/**
	 * Time and volume of the last reported scroll change, which onScroll uses to throttle its
	 * reports.
	 */
	public long lastScrollTime;
	public float lastScrollValue;
	
	public interface VolumeListener {
		void onStepRequested(Object sender);
		void onVolumeChanged(Object sender, float value, boolean seeking);
		void onMuteToggled(Object sender, boolean mute);
	}
	
	public VolumePickerDialog(Context context, float volume, float limit, float minVolume, float maxVolume, boolean muted) {
		super(context);
		setContentView(R.layout.controls_volume_picker);
		setTitle("Volume control");
		bitmapFull = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_full, null);
		bitmapEmpty = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_empty, null);
  		bitmapMute = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_mute_red, null);
  		bitmap0db = BitmapFactory.decodeResource(context.getResources(), R.drawable.limit_0db, null);
  		bitmapM10db = BitmapFactory.decodeResource(context.getResources(), R.drawable.limit_m10db, null);
  		bitmapM20db = BitmapFactory.decodeResource(context.getResources(), R.drawable.limit_m20db, null);
  		bitmapM30db = BitmapFactory.decodeResource(context.getResources(), R.drawable.limit_m30db, null);
		valueText = (TextView)findViewById(R.id.volumePickerText);
		barImage = (ImageView)findViewById(R.id.volumePickerImage);
		barImage.setOnClickListener(this);
		infoImage = (ImageView)findViewById(R.id.volumePickerImageInfo);
		infoImage.setOnClickListener(this);
		checkBox = (CheckBox)findViewById(R.id.volumePickerCheckBox);
		wheel = (Wheel)findViewById(R.id.volumePickerWheel);
		wheel.setOnScrollListener(this);
		wheel.setOnLayoutListener(this);
		wheel.setSpeedDividers(4, 1);
  		final VolumePickerDialog self = this;
  		debouncer.setDelay(750).setListener(new DelayedAction.ActionCallback2() {
			@Override
			public void onAction(Object action) {
				VolumeListener l = listener;
				if (l != null) l.onVolumeChanged(self, self.volume, false);
			}
		});
		this.minVolume = minVolume;
		this.maxVolume = maxVolume;
		this.limitVolume = limit;
		this.volume = volume;
		atLimit = false;
		// The start volume is never above the limit, and atLimit makes the info icon show the
		// matching limit badge.
		if (volume >= limit) {
			this.volume = limit;
			atLimit = true;
		}
		// Below -12 dB the volume-up key steps by 0.5 dB itself instead of asking the listener for
		// a step.
		lowVolume = (this.volume < -12.0f);
        // Wheel position of 0 dB, rounded to a multiple of 0.125. With a minimum of -80 and a
        // maximum of 10, 2*-80/-90 - 1 = 0.778, so midValue is 0.75.
        midValue = Math.round((2f*minVolume/(minVolume-maxVolume)-1)/0.125f) * 0.125f;
		// Line through (-1, min) and (midValue, 0). With the numbers above it is {-34.29, 45.71},
		// so wheel -1 gives -80 and wheel 0.75 gives 0. The second line passes through (midValue,
		// 0) and (1, max) and is {-30, 40}.
		float[] firstSegment = {minVolume-minVolume/(1+midValue), -1f*minVolume/(1+midValue)};
		float[] secondSegment = {-1f*midValue*maxVolume/(1-midValue), maxVolume/(1-midValue)};
		wheelToVolumeSegments = new float[][] {firstSegment, secondSegment};
		// Inverse lines: wheel = -offset/slope + volume/slope.
		float[] firstReverse = {-1f*firstSegment[0]/firstSegment[1], 1/firstSegment[1]};
		float[] secondReverse = {-1f*secondSegment[0]/secondSegment[1], 1/secondSegment[1]};
		volumeToWheelSegments = new float[][] {firstReverse, secondReverse};
        // The bar puts 0 dB at 0.8025 of its width, rising linearly from 0 at the minimum and
        // reaching 1 at the maximum.
        float[] firstBarSegment = {0.8025f, -0.8025f/minVolume};
        float[] secondBarSegment = {0.8025f, (1-0.8025f)/maxVolume};
        volumeToBarSegments = new float[][] {firstBarSegment, secondBarSegment};
        listener = null;
		lastBarWidth = -1;
		this.muted = muted;
		updateMuteIcon();
	}

	/**
	 * Compares against the wheel's own value rounded to the nearest 0.5 dB. When they already
	 * agree, an animated call runs onScrollFinished directly so the finish handling still happens.
	 */
	public final void setVolume(float value, boolean animate) {
		float current = wheelToVolume(wheel.getValue());
		if (current != value)
			wheel.setValue(volumeToWheel(value), animate);
		else if (animate)
			onScrollFinished(wheel, wheel.getValue(), wheel.getTickValue());
	}
	
	public final void updateMuteIcon() {
		// Mute takes priority over the limit badge. A badge exists only for limits of exactly -30,
		// -20, -10 and 0 dB; any other limit shows none.
		if (muted) {
			infoImage.setImageBitmap(bitmapMute);
			infoImage.setVisibility(View.VISIBLE);
		} else if (atLimit) {
			if (limitVolume == -30) {
				infoImage.setImageBitmap(bitmapM30db);
				infoImage.setVisibility(View.VISIBLE);			
			} else if (limitVolume == -20) {
				infoImage.setImageBitmap(bitmapM20db);
				infoImage.setVisibility(View.VISIBLE);			
			} else if (limitVolume == -10) {
				infoImage.setImageBitmap(bitmapM10db);
				infoImage.setVisibility(View.VISIBLE);			
			} else if (limitVolume == 0) {
				infoImage.setImageBitmap(bitmap0db);
				infoImage.setVisibility(View.VISIBLE);			
			} else {
				infoImage.setVisibility(View.GONE);
			}
		} else {
			infoImage.setVisibility(View.GONE);
		}
	}
	
	public final void updateBarImage(float percent) {
		int width = bitmapEmpty.getWidth();
		int height = bitmapEmpty.getHeight();
		// With a width of 200 and percent 0.5, the full bitmap covers the first 100 pixels of a
		// copy of the empty one. Within one pixel of either end, the stock bitmap is used as it
		// is.
		int partial = Math.round(width*percent);
		if (lastBarWidth != partial) {
			lastBarWidth = partial;
			Bitmap bitmap;
			if (percent >= 1 || partial+1 >= width) {
				bitmap = bitmapFull;
			} else if (percent <= 0 || partial <= 0) {
				bitmap = bitmapEmpty;
			} else {
				// draw the full bar over the empty one up to the given width
				Rect rect = new Rect(0, 0, partial, height);
				bitmap = bitmapEmpty.copy(bitmapEmpty.getConfig(), true);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(bitmapFull, rect, rect, null);
			}
			barImage.setImageBitmap(bitmap);
		}
	}

    public final void updateVolumeText(float value) {
		// Zero prints as "0.0 dB" rather than "+0.0 dB", and values at or below the minimum print
		// as "-- dB". All others print with a sign and one decimal, as in "-11.5 dB".
		if (value == 0)
			valueText.setText("0.0 dB");
		else if (value <= minVolume)
			valueText.setText("-- dB");
		else valueText.setText(String.format(Locale.US, "%+.1f dB", value));
    }
	
	/**
	 * Piecewise linear over volumeToBarSegments, clamped to 0 at or below the minimum and to 1 at
	 * or above the maximum.
	 */
	public final float volumeToBar(float value) {
		if (value <= minVolume)
			return 0;
		if (value <= 0)
			return volumeToBarSegments[0][0] + value*volumeToBarSegments[0][1];
		else if (value < maxVolume)
			return volumeToBarSegments[1][0] + value*volumeToBarSegments[1][1];
		else
			return 1;
	}
	
	/**
	 * Inverse of wheelToVolume without its rounding, clamped to -1 and 1.
	 */
	public final float volumeToWheel(float value) {
		if (value <= minVolume)
			return -1;
		if (value <= 0)
			return volumeToWheelSegments[0][0] + value*volumeToWheelSegments[0][1];
		else if (value < maxVolume)
			return volumeToWheelSegments[1][0] + value*volumeToWheelSegments[1][1];
		else
			return 1;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
        final Activity activity = getActivity(getContext());
		// Volume keys are handled only when the CHControl activity's settings enable them;
		// otherwise the event goes on to the dialog as usual.
		boolean keysEnabled = false;
		if (activity instanceof CHControl) {
			Settings settings = ((CHControl)activity).getMuteControl();
			keysEnabled = (settings != null && settings.isVolumeKeys());
		}
		if (keysEnabled) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: 
				if (action == KeyEvent.ACTION_DOWN) {
					// Up presses are consumed but ignored while muted. Releasing the key sets
					// lowVolume, so the next press again starts with a 0.5 dB step and then
					// rechecks the -12 dB threshold.
					if (!isMuted()) {
						debouncer.scheduleDefault();
						if (lowVolume) {
							float volume = getVolume() + 0.5f;
							applyVolume(volume);
							VolumeListener l = listener;
							if (l != null) l.onVolumeChanged(this, this.volume, true);
						} else {
							listener.onStepRequested(this);		
						}
						lowVolume = (getVolume() < -12f);
					}
				} else if (action == KeyEvent.ACTION_UP)
					lowVolume = true;
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN: 
				// Each press lowers the volume by 1.5 dB and leaves lowVolume set, so a following
				// up press moves by only 0.5 dB.
				lowVolume = true;
				if (action == KeyEvent.ACTION_DOWN) {
					debouncer.scheduleDefault();
					applyVolume(getVolume() - 1.5f);
					VolumeListener l = listener;
					if (l != null) l.onVolumeChanged(this, this.volume, true);
				}
				return true;
			default:
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void layout(View wheel) {
		// Runs when the wheel reports its layout. It moves the wheel to the stored volume with
		// animation, then redraws the text, icon and bar.
		setVolume(volume, true);
		if (volume >= limitVolume) {
			volume = limitVolume;
			atLimit = true;
		}
		updateVolumeText(volume);
		updateMuteIcon();
		updateBarImage(volumeToBar(volume));
	}
	
	@Override
	public void onClick(View v) {
		// Both the bar and the info image request a mute toggle only through the listener; muted
		// changes once the owner calls setMuted.
		VolumeListener l = listener;
		if (l != null) l.onMuteToggled(this, !muted);
	}
	
	@Override
	public void onScroll(Wheel wheel, float value, int delta) {
		final long time = Calendar.getInstance().getTimeInMillis();
		float volume = wheelToVolume(value);
		final float diff = volume - lastScrollValue;
		// Upward movement while the debouncer runs is constrained. When muted, the wheel snaps
		// back, and passing the limit clamps to it. At or above -12 dB, a rise from below stops at
		// -12, and a position more than 1 dB above the scroll start holds the current volume.
		if (diff > 0 && debouncer.isRunning()) {
			if (muted) {
				setVolume(this.volume, false);
				return;
			} else if (volume > limitVolume) { //limit test
				moveWheelTo(limitVolume);
				atLimit = true;
				if (this.volume != limitVolume) {
					this.volume = limitVolume;
					VolumeListener l = listener;
					if (l != null) l.onVolumeChanged(this, limitVolume, true);
					updateVolumeText(this.volume);
					updateBarImage(volumeToBar(this.volume));
				}
				updateMuteIcon();
				return;
			} else if (volume >= -12) {
				// hold at -12 dB when coming from below, else hold on jumps of more than 1 dB
				if (this.volume < -12)
					volume = -12;
				else if (volume-scrollAnchor > 1)
					volume = this.volume;
				moveWheelTo(volume);
				this.volume = volume;
				updateVolumeText(volume);
				VolumeListener l = listener;
				if (l != null) l.onVolumeChanged(this, this.volume, true);
				updateBarImage(volumeToBar(this.volume));
				return;
			}
		}
		// Fast scrolling, above 0.003 dB per millisecond, is reported only after 300 ms or a 5 dB
		// move, while slower scrolling is reported on any change. For example, 2 dB in 100 ms
		// gives 0.02, which counts as fast, so nothing is sent but the bar still follows.
		float distance = Math.abs(diff);
		long timeDiff = time - lastScrollTime;
		float rate;
		if (timeDiff > 0) rate = distance / timeDiff ;
		else rate = Float.POSITIVE_INFINITY;
		if (rate > 0.003 ? (timeDiff > 300 || distance >= 5) : (this.volume != volume)) {
			this.volume = volume;
			updateVolumeText(volume);
			VolumeListener l = listener;
			if (l != null) l.onVolumeChanged(this, this.volume, true);
			debouncer.scheduleDefault();
			lastScrollTime = time;
			lastScrollValue = volume;
		}
		updateBarImage(volumeToBar(volume));
		if (atLimit)
			updateMuteIcon();
		atLimit = false;
	}

	@Override
	public void onScrollFinished(Wheel wheel, float value, int position) {
		// The settled wheel position becomes the volume, clamped to the limit, and is reported
		// with seeking false.
		float volume = wheelToVolume(value);
        if (volume != this.volume) {
            this.volume = volume;
            if (volume > limitVolume) {
                this.volume = limitVolume;
                atLimit = true;
            }
            VolumeListener l = listener;
            if (l != null) l.onVolumeChanged(this, this.volume, false);
			debouncer.scheduleDefault();
			updateVolumeText(this.volume);
            updateMuteIcon();
            updateBarImage(volumeToBar(this.volume));
        }
		Log.i(TAG, "(onScrollFinished) stop with volume: " + this.volume);
	}

	@Override
	public void onScrollStarted(Wheel wheel, float value, int position) {
		// Records the start time, value and anchor that onScroll measures from. A start position
		// above the limit is taken as the limit, and the listener hears of the new value unless
		// atLimit is set.
		lastScrollTime = Calendar.getInstance().getTimeInMillis();
		lastScrollValue = wheelToVolume(value);
		scrollAnchor = lastScrollValue;
		if (lastScrollValue != volume) {
			if (lastScrollValue > limitVolume) {
				lastScrollValue = limitVolume;
				scrollAnchor = limitVolume;
				atLimit = true;
			}
			volume = lastScrollValue;
			updateVolumeText(volume);
			VolumeListener l = listener;
			if (l != null && !atLimit) l.onVolumeChanged(this, volume, true);
		}
		debouncer.scheduleDefault();
		Log.i(TAG, "(onScrollStarted) start with volume: " + this.volume);
	}

	public boolean isSettled() {
		return !debouncer.isRunning();
	}

	public final float wheelToVolume(float value) {
		float volume = maxVolume;
		// Piecewise inverse of volumeToWheel, rounded to the nearest 0.5 dB. With the numbers
		// above, wheel 0.5 gives -11.43 and then -11.5.
		if (value <= -1) 
			volume = minVolume;
		else if (value <= midValue)
			volume = wheelToVolumeSegments[0][0] + value*wheelToVolumeSegments[0][1];
		else if (value < 1)
			volume = wheelToVolumeSegments[1][0] + value*wheelToVolumeSegments[1][1];
		return Math.round(2*volume)/2f;
	}

	public final void moveWheelTo(float volume) {
		wheel.setValue(volumeToWheel(volume), false);
	}
	
	public boolean isMuted() {
		return muted;
	}
	
	public float getVolume() {
		return volume;
	}
	
	public boolean isChecked() {
		return checkBox.isChecked();
	}
	
	public void setChecked(boolean value) {
		checkBox.setChecked(value);
	}
	
	/**
	 * Refreshes the info icon; this is how mute toggles requested from onClick take effect.
	 */
	public void setMuted(boolean value) {
		muted = value;
		updateMuteIcon();
	}
	
	public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}
	
	public void setListener(VolumeListener listener) {
		this.listener = listener;
	}

	/**
	 * Clamps to the limit, redraws, then moves the wheel without animation; the volume keys use
	 * this path.
	 */
	public void applyVolume(float value) {
		atLimit = false;
		if (value > limitVolume) {
			atLimit = true;
			value = limitVolume;
		}
		volume = value;
		updateVolumeText(volume);
		updateMuteIcon();
		updateBarImage(volumeToBar(volume));
		setVolume(volume, false);
	}
	
}
