/*
 * Lists CommandsSender's commands as buttons and switches inside this layout, and serves both the
 * Controls page and the controls dialog. activate prepares the sender for the activity, builds the
 * list and registers this view as the listener the sender calls back to redraw it. deactivate
 * unregisters the view and ends the call. Every press and toggle is sent by command name.
 */
package com.elviTia.elviTia.controlsFragment;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorCmdDetails;
import com.elviTia.elviTia.utils.GuiUtils;

/**
 * The controls both hosts show (the Controls page and the controls dialog): the button and switch
 * commands of CommandsSender and the button that calls the command server.
 */
public class ControlsView extends LinearLayout implements IControlsListener {

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public ControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation has finished, so the click handler is attached
        // here.
        findViewById(R.id.callCmdServerButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GuiUtils.provideHapticFeedback(v);
                CommandsSender.getInstance().callCmdServer();
            }
        });
    }

    /**
     * The page was selected or the dialog shown: reloads the commands and reads the relay states.
     */
    public void activate(Activity activity) {
        // The sender is prepared first, so the list built next reads the commands it holds for
        // this activity; the listener is registered last.
        CommandsSender.getInstance().init(activity);
        refreshListView();
        CommandsSender.getInstance().onFragmentActivated(this);
    }

    public void deactivate() {
        // The listener is removed before the call ends.
        CommandsSender.getInstance().onFragmentDeactivated();
        CommandsSender.getInstance().endCall();
    }

    /**
     * Rebuilds the list, so the switches show the commands' states without sending them again.
     */
    @Override
    public void refreshListView() {
        final CommandsSender sender = CommandsSender.getInstance();
        LinearLayout list = findViewById(R.id.cmdList);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        list.removeAllViews();
        for (final IDorCmdDetails cmd : sender.mBtnCmds) {
            Button button = (Button) inflater.inflate(R.layout.controls_button, list, false);
            button.setText(cmd.name);
            // Only the colour "red" gives a red button; any other value, or none, gives green.
            button.setBackgroundResource(cmd.isRedButton() ? R.drawable.red_button : R.drawable.green_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GuiUtils.provideHapticFeedback(v);
                    sender.onBtnSendCommand(cmd.name);
                }
            });
            list.addView(button);
        }
        for (final IDorCmdDetails cmd : sender.mSwitchCmds) {
            Switch switchView = (Switch) inflater.inflate(R.layout.controls_switch, list, false);
            switchView.setText(cmd.name);
            // Each label is set only when given. Text shows when at least one is given: with only
            // titleOn "Open", the on label is "Open" and the off label keeps its default.
            if (cmd.titleOn != null)
                switchView.setTextOn(cmd.titleOn);
            if (cmd.titleOff != null)
                switchView.setTextOff(cmd.titleOff);
            switchView.setShowText(cmd.titleOn != null || cmd.titleOff != null);
            // The state is set before the listener is attached, so showing it sends no command.
            switchView.setChecked(cmd.isSwitchOn);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    GuiUtils.provideHapticFeedback(v);
                    sender.onSwitchSendCommand(cmd.name, isChecked);
                }
            });
            list.addView(switchView);
        }
    }
}
