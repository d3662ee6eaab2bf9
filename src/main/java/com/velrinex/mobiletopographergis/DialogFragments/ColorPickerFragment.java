/*
 * A colour-picker dialog that combines a ColorPickerView with plus and minus buttons for each ARGB
 * channel, four numeric labels and a preview image. The starting colour comes from the "oldColor"
 * argument, and the picker type chooses the title. newColor and the four channel ints are kept in
 * step. Dragging the picker, pressing a channel button or pressing Revert each updates them, then
 * calls updateViews to push the colour to every view. The view wiring is done in onShow, because
 * findViewById and getButton need the shown dialog. OK passes the picker's current colour to the
 * listener together with pickerType.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.CustomViews.ColorPickerView;
import com.velrinex.mobiletopographergis.R;

import unnamed.AlphaPatternDrawable;
import unnamed.MapUtils;

public class ColorPickerFragment extends AppCompatDialogFragment implements
        DialogInterface.OnShowListener {
    /**
     * 0 selects the marker title, 1 the line title, and any other value the fill title; the value
     * is returned unchanged in onColorPicked.
     */
    public int pickerType = 0;
    /**
     * Black is the fallback when no "oldColor" argument is given. newColor is set again in onCreate
     * before use.
     */
    public int oldColor = Color.rgb(0, 0, 0), newColor = 0;
    /**
     * Mirrors the channels of newColor, each kept within 0 to 255 by the button guards.
     */
    public int red = 0, green = 0, blue = 0, alpha = 0;

    /**
     * Not saved in onSaveInstanceState, so after recreation it stays null until setListener is
     * called again.
     */
    public ColorPickedListener listener;
    public AlertDialog dialog;

    public interface ColorPickedListener {
        /**
         * color is the ARGB int read from the ColorPickerView when OK is pressed.
         */
        void onColorPicked(int pickerType, int color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        builder.setIcon(R.drawable.ic_menu_survey_color);
        // 0 = marker, 1 = line, anything else = fill
        builder.setTitle(getContext()
                .getResources()
                .getString(
                        pickerType == 0 ? R.string.selectmarkercolor
                                : pickerType == 1 ? R.string.selectlinecolor
                                : R.string.selectfillcolor));

        builder.setView(R.layout.color_picker);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the colour from the picker view, not from newColor; updateViews
                        // sets the picker to newColor after every edit.
                        notifyColorPicked((AlertDialog) dialog);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only shows a toast; the listener is not called.
                        MapUtils.showToastText(
                                getContext(),
                                R.drawable.survey_dark,
                                getResources().getString(R.string.colorpickingcancelled),
                                1);
                    }
                });

        // Passing a null listener here and setting the button's own click handler in onShow lets
        // Revert work without closing the dialog.
        builder.setNeutralButton(getResources().getString(R.string.revert),
                null);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        return dialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the edit begins at the old colour. With no "oldColor" argument, that is
        // Color.rgb(0,0,0), which gives channels red 0, green 0, blue 0 and alpha 255.
        if (savedInstanceState == null) {
            pickerType = getArguments().getInt("picker", pickerType);
            oldColor = getArguments().getInt("oldColor", oldColor);
            newColor = oldColor;
        } else {
            // After recreation, the edited colour is restored separately from the old colour, so
            // Revert still returns to the original.
            pickerType = savedInstanceState.getInt("picker", pickerType);
            oldColor = savedInstanceState.getInt("oldColor", oldColor);
            newColor = savedInstanceState.getInt("newColor", newColor);
        }

        // Both branches end here, so the channel fields always start from whichever newColor was
        // chosen.
        red = Color.red(newColor);
        green = Color.green(newColor);
        blue = Color.blue(newColor);
        alpha = Color.alpha(newColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("picker", pickerType);
        outState.putInt("oldColor", oldColor);
        // Saving newColor keeps an unconfirmed edit across recreation.
        outState.putInt("newColor", newColor);
    }

    public void setListener(ColorPickedListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Must run while the dialog's layout is present, since it looks up the picker view by id.
     */
    public final void notifyColorPicked(AlertDialog dialog) {
        if (listener != null)
            listener.onColorPicked(pickerType,
                    ((ColorPickerView) dialog.findViewById(R.id.color_picker_CPColor)).getColor());
    }

    public final void setupColorPreview() {
        if (dialog != null) {
            // The pattern drawable is sized by the alphaRectSize dimension and sits behind the
            // preview image. A translucent newColor therefore shows the pattern through it.
            AlphaPatternDrawable drawable = new AlphaPatternDrawable(
                    getContext()
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen.colorpickerview_alphaRectSize));
            dialog.findViewById(
                    R.id.color_picker_IVColor).setBackground(drawable);

        }
    }

    public final void setupRevertButton() {
        if (dialog != null) {
            // getButton only returns the button after the dialog is shown, which is why this runs
            // from onShow.
            dialog.getButton(
                    Dialog.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Restores the starting colour and re-derives all four channels before
                            // refreshing, so the labels match the picker.
                            newColor = oldColor;
                            red = Color.red(newColor);
                            green = Color.green(newColor);
                            blue = Color.blue(newColor);
                            alpha = Color.alpha(newColor);
                            updateViews();
                        }
                    });
        }
    }

    /**
     * The picker is the only edit path that sets newColor first and derives the channels from it;
     * the buttons do the reverse.
     */
    public final void setColorChangeListener(ColorPickerView colorPicker) {
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                newColor = color;
                red = Color.red(newColor);
                green = Color.green(newColor);
                blue = Color.blue(newColor);
                alpha = Color.alpha(newColor);
                updateViews();
            }
        });
    }

    public final void setupChannelButtons() {
        if (dialog != null) {
            dialog.findViewById(R.id.color_picker_BTRedminus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each minus button stops at 0 and each plus button stops at 255, so a press
                    // at the limit changes nothing. For example, with red 200, green 100, blue 50
                    // and alpha 255, Red+ gives red 201 and newColor = argb(255,201,100,50).
                    if (red > 0) {
                        red--;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });

            dialog.findViewById(R.id.color_picker_BTRedplus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (red < 255) {
                        red++;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });

            dialog.findViewById(R.id.color_picker_BTGreenminus)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (green > 0) {
                                green--;
                                newColor = Color.argb(alpha, red, green, blue);
                                updateViews();
                            }
                        }
                    });

            dialog.findViewById(R.id.color_picker_BTGreenplus)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (green < 255) {
                                green++;
                                newColor = Color.argb(alpha, red, green, blue);
                                updateViews();
                            }
                        }
                    });

            dialog.findViewById(R.id.color_picker_BTBlueminus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blue > 0) {
                        blue--;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });

            dialog.findViewById(R.id.color_picker_BTBlueplus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blue < 255) {
                        blue++;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });

            dialog.findViewById(R.id.color_picker_BTAlphaminus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alpha > 0) {
                        alpha--;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });

            dialog.findViewById(R.id.color_picker_BTAlphaplus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alpha < 255) {
                        alpha++;
                        newColor = Color.argb(alpha, red, green, blue);
                        updateViews();
                    }
                }
            });
        }
    }

    /**
     * Pushes newColor and the four channel values to the picker, the labels and the preview; every
     * edit path ends here.
     */
    public final void updateViews() {
        if (dialog != null) {
            ((ColorPickerView) dialog.findViewById(R.id.color_picker_CPColor))
                    .setColor(newColor);

            ((TextView) dialog.findViewById(R.id.color_picker_TVRedValue)).setText(String.valueOf(red));
            ((TextView) dialog.findViewById(R.id.color_picker_TVGreenValue)).setText(String.valueOf(green));
            ((TextView) dialog.findViewById(R.id.color_picker_TVBlueValue)).setText(String.valueOf(blue));
            ((TextView) dialog.findViewById(R.id.color_picker_TVAlphaValue)).setText(String.valueOf(alpha));

            ((ImageView) dialog.findViewById(R.id.color_picker_IVColor)).setColorFilter(
                    newColor,
                    PorterDuff.Mode.SRC);

        }
    }

    @Override
    public void onShow(DialogInterface arg0) {
        // Wires the Revert button, the picker listener, the channel buttons and the preview, then
        // runs one updateViews to show the starting colour.
        setupRevertButton();
        setColorChangeListener(
                (ColorPickerView) dialog
                        .findViewById(R.id.color_picker_CPColor));
        setupChannelButtons();
        setupColorPreview();
        updateViews();
    }
}
