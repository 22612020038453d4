/*
 * Turns one input event into one small int code. Joystick or gamepad motion is read from the hat
 * axes, key events are looked up by key code, and every other event gives -1.
 */
package lanrimex.com.cinemax.helpers;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Maps a remote control's key or d-pad motion to the direction codes the players switch on:
 * 0 up, 1 left, 2 right, 3 down, 4 center, 5 play/pause, 6 fast forward, 7 rewind, 8 play,
 * 9 pause, 10 back, 11 menu; -1 for anything else.
 */
public class DpadMapper {
    public int getDirection(InputEvent event) {
        if (event instanceof MotionEvent) {
            MotionEvent motion = (MotionEvent) event;
            // Only joystick or gamepad motion counts; motion from any other source returns -1.
            if (!motion.isFromSource(InputDevice.SOURCE_JOYSTICK) && !motion.isFromSource(InputDevice.SOURCE_GAMEPAD)) return -1;
            float x = motion.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = motion.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Horizontal is tested before vertical, so a diagonal such as x 1, y -1 maps to right
            // (2); values other than exactly -1 or 1 on both axes give -1.
            if (Float.compare(x, -1.0f) == 0) return 1;
            if (Float.compare(x, 1.0f) == 0) return 2;
            if (Float.compare(y, -1.0f) == 0) return 0;
            if (Float.compare(y, 1.0f) == 0) return 3;
            return -1;
        }
        // Input events that are neither motion nor key events return -1.
        if (!(event instanceof KeyEvent)) return -1;
        switch (((KeyEvent) event).getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 3;
            // Enter is treated the same as d-pad center.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return 4;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return 5;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return 6;
            case KeyEvent.KEYCODE_MEDIA_REWIND: return 7;
            case KeyEvent.KEYCODE_MEDIA_PLAY: return 8;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return 9;
            case KeyEvent.KEYCODE_BACK: return 10;
            case KeyEvent.KEYCODE_MENU: return 11;
            default: return -1;
        }
    }
}
