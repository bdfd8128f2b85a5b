/*
 * Builds and drives an audio-effects screen: one seek bar per equalizer band, a pre-amplifier bar
 * and, on KitKat and later, a loudness bar, two arcs for bass boost and virtualizer, a preset
 * picker, and a visualizer tied to the player's audio session. The effect objects and their saved
 * levels live in static GlobalApp fields. Each control writes its value to the live effect and
 * also to the stored field that rebuilds the screen next time. Presets share one combined index:
 * built-in presets from dataList come first, then user presets from customPresets, and -1 means
 * unsaved custom levels. The add/delete button changes role with GlobalApp.internalEqualizer,
 * offering to save when the levels can be saved and to delete when a user preset is selected.
 */
package com.calvenor.soundifya.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cleveroad.audiovisualization.AudioVisualization;
import com.cleveroad.audiovisualization.DbmHandler;
import com.crashlytics.android.Crashlytics;
import com.calvenor.soundifya.GlobalApp;
import com.calvenor.soundifya.R;
import com.calvenor.soundifya.model.CodedLabel;
import com.calvenor.soundifya.model.NamedEntries;
import com.calvenor.soundifya.model.ShortRange;
import com.calvenor.soundifya.views.BaseMediaActivity;
import com.calvenor.soundifya.views.SeekArc;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself in GlobalApp.equalizerActivity on creation. The views below are looked up once
 * in onCreate and then shared by every dialog and listener.
 */
public class EqualizerActivity extends BaseMediaActivity {

  private AudioVisualization visualizerView;
  LinearLayout seekBarContainer;
  TextView bassProgressText;
  TextView virtualizerProgressText;
  TextView toolbarTitle;
  ImageView backButton;
  TextView bassBoostText;
  TextView virtualizerText;
  SeekArc bassBoostArc;
  SeekArc virtualizerArc;
  Typeface boldTypeface;
  Typeface typeface;
  ImageView addPresetButton;
  TextView presetLabel;
  RelativeLayout presetPanelContainer;
  SwitchCompat equalizerSwitch;
  // Number of extra bars (loudness enhancer, pre-amplifier) placed before the band bars
  int barOffset = 2;
  /**
   * Name put on the preset label when the picker's OK is pressed. It starts as "Custom"; later
   * resets use the R.string.custom resource.
   */
  String selectedPresetName = "Custom";
  /**
   * Combined preset index of the current choice, copied into GlobalApp.equalizerCheck when a
   * choice is committed; -1 means unsaved custom levels.
   */
  int selectedPresetIndex = -1;
  /**
   * Copy of GlobalApp.equalizerModels taken each time the picker opens, so that cancelling can
   * undo the levels applied as previews.
   */
  ArrayList<ShortRange> savedBands;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GlobalApp.equalizerActivity = this;
    // Without initialised globals the screen finishes and returns to HomeActivity. CLEAR_TOP reuses an
    // existing home instance instead of stacking a new one.
    if (GlobalApp.appInitialized) {
      if (GlobalApp.equalizer != null) {
        setContentView(R.layout.equalizer_activity);
        overridePendingTransition(R.animator.activity_open_translate, R.animator.activity_close_scale);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // This value decides how many bars setupPreAmpAndLoudnessBars adds and where the band bars
        // start. Every child lookup in the container adds it as an offset.
        barOffset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 2 : 1;
        // Both fields load the same font file. Bold text comes from passing Typeface.BOLD where
        // the font is applied.
        boldTypeface = GlobalApp.loadTypeface("Programme-Regular.otf", getApplicationContext());
        typeface = GlobalApp.loadTypeface("Programme-Regular.otf", getApplicationContext());
        seekBarContainer = (LinearLayout) findViewById(R.id.seek_bar_container_equalizer);
        equalizerSwitch = (SwitchCompat) findViewById(R.id.switch_equalizer);
        presetLabel = (TextView) findViewById(R.id.presetPanel);
        presetLabel.setSelected(true);
        bassBoostText = (TextView) findViewById(R.id.bass_boost_text);
        virtualizerText = (TextView) findViewById(R.id.virtaulizer_text);
        bassBoostText.setTypeface(typeface);
        virtualizerText.setTypeface(typeface);
        presetLabel.setTypeface(boldTypeface, Typeface.BOLD);
        addPresetButton = (ImageView) findViewById(R.id.addPreset);
        presetPanelContainer = (RelativeLayout) findViewById(R.id.presetPanelContainer);
        // Decodes the combined preset index: -1 shows Custom, a value below dataList.size() names
        // a built-in preset, and anything above that names a user preset. With 10 built-in
        // presets, 12 selects customPresets.get(2). Values below -1 leave the label as laid out.
        if (GlobalApp.equalizerCheck == -1) {
          presetLabel.setText(R.string.custom);
        } else if (GlobalApp.equalizerCheck >= 0) {
          if (GlobalApp.equalizerCheck < GlobalApp.dataList.size()) {
            CodedLabel preset = GlobalApp.dataList.get(GlobalApp.equalizerCheck);
            presetLabel.setText(preset.getLabel());
          } else {
            int customIndex = GlobalApp.equalizerCheck - GlobalApp.dataList.size();
            NamedEntries customPreset = GlobalApp.customPresets.get(customIndex);
            presetLabel.setText(customPreset.getName());
          }
        }
        bassProgressText = (TextView) findViewById(R.id.bassProgress);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitleEqualizer);
        toolbarTitle.setText(getString(R.string.equalizer));
        backButton = (ImageView) findViewById(R.id.back_toolbar_equalizer);
        backButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            onBackPressed();
          }
        });
        virtualizerProgressText = (TextView) findViewById(R.id.virtualizerProgress);
        // Order matters here. The pre-amp and loudness bars must be added before the band bars, so
        // that band i sits at child barOffset + i. Both updateBandLevelLabel and the picker's OK
        // handler depend on that position.
        setupVisualizer();
        setupPreAmpAndLoudnessBars();
        setupEqualizerBands();
        setupBassAndVirtualizer();
        // The state is restored before the listener is attached, so this call does not reach
        // equalizer.setEnabled.
        equalizerSwitch.setChecked(GlobalApp.equalizerEnabled);
        presetPanelContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            showPresetSelector();
          }
        });
        // When internalEqualizer is true, the levels are a built-in preset or unsaved edits, so
        // the button offers to save them. When it is false, a user preset is active and the button
        // offers to delete it.
        if (GlobalApp.internalEqualizer) {
          addPresetButton.setImageResource(R.drawable.ic_add_black_24dp);
          addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              showCreatePresetDialog();
            }
          });
        } else {
          addPresetButton.setImageResource(R.drawable.ic_close_36dp);
          addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              confirmDeletePreset();
            }
          });
        }
        // Other controls turn the effect on by calling performClick on this switch. That makes
        // this listener the one place that enables or disables the equalizer and records the flag.
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            GlobalApp.equalizerEnabled = checked;
            if (GlobalApp.equalizer != null) {
              GlobalApp.equalizer.setEnabled(checked);
            }
          }
        });
      } else {
        // Without an equalizer object there are no bands to build, so the screen closes through
        // the same back path and animation as the back button.
        onBackPressed();
      }
    } else {
      finish();
      Intent intent = new Intent(this, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }

  /**
   * Shows built-in and user presets in one single-choice list. Tapping an item applies it to the
   * equalizer at once as a preview. OK commits the choice to the label, the button and the stored
   * models, and cancelling restores the levels saved when the dialog opened.
   */
  public void showPresetSelector() {
    ArrayList<String> values = new ArrayList<>();
    // The list order must match the combined index: built-in labels first, then user preset names
    // appended after them.
    for (int i = 0; i < GlobalApp.dataList.size(); i++) {
      values.add(GlobalApp.dataList.get(i).getLabel());
    }
    if (GlobalApp.customPresets.size() > 0) {
      for (int i = 0; i < GlobalApp.customPresets.size(); i++) {
        values.add(GlobalApp.customPresets.get(i).getName());
      }
    }
    CharSequence[] items = values.toArray(new CharSequence[values.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    ArrayAdapter<CharSequence> presetAdapter = new ArrayAdapter<>(this, R.layout.menu_list_item, items);
    // Takes a snapshot of every value the preview may change, so that onCancel can put it back.
    final String previousName = selectedPresetName;
    final int previousIndex = selectedPresetIndex;
    final boolean previousInternal = GlobalApp.internalEqualizer;
    savedBands = new ArrayList<>(GlobalApp.equalizerModels);
    // GlobalApp.equalizerCheck preselects the current preset; -1 preselects nothing.
    builder.setSingleChoiceItems(presetAdapter, GlobalApp.equalizerCheck, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int item) {
        Button okButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        if (item >= 0) {
          selectedPresetIndex = item;
          if (item < GlobalApp.dataList.size()) {
            CodedLabel preset = GlobalApp.dataList.get(item);
            selectedPresetName = preset.getLabel();
            // Built-in presets are applied by their code through usePreset. A failure is only
            // logged, and the equalizer keeps its old levels.
            short code = preset.getCode();
            try {
              if (GlobalApp.equalizer != null) {
                GlobalApp.equalizer.usePreset(code);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            GlobalApp.internalEqualizer = true;
          } else {
            // A user preset stores one entry per band, and each entry is written to its own band
            // number. For example, with 10 built-in presets, item 11 maps to customPresets.get(1).
            int customIndex = item - GlobalApp.dataList.size();
            NamedEntries customPreset = GlobalApp.customPresets.get(customIndex);
            ArrayList<ShortRange> points = customPreset.getEntries();
            for (int i = 0; i < points.size(); i++) {
              ShortRange point = points.get(i);
              if (GlobalApp.equalizer != null) {
                try {
                  GlobalApp.equalizer.setBandLevel(point.getBand(), point.getLevel());
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
            selectedPresetName = customPreset.getName();
            GlobalApp.internalEqualizer = false;
          }
          // OK starts disabled and is enabled only after an item has been tapped, so a choice
          // cannot be committed without first selecting one.
          okButton.setEnabled(true);
          okButton.setAlpha(1.0f);
        }
      }
    });
    builder.setTitle("Select Equalizer Preset");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        presetLabel.setText(selectedPresetName);
        if (GlobalApp.internalEqualizer) {
          addPresetButton.setImageResource(R.drawable.ic_add_black_24dp);
          addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              showCreatePresetDialog();
            }
          });
        } else {
          addPresetButton.setImageResource(R.drawable.ic_close_36dp);
          addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              confirmDeletePreset();
            }
          });
        }
        // The levels are read back from the equalizer rather than from the preset. Built-in
        // presets are applied only by their code, so only the effect knows their band levels.
        GlobalApp.equalizerCheck = selectedPresetIndex;
        for (int i = 0; i < GlobalApp.equalizerModels.size(); i++) {
          if (GlobalApp.equalizer != null) {
            GlobalApp.equalizerModels.set(i, new ShortRange((short) i, GlobalApp.equalizer.getBandLevel((short) i)));
          }
        }
        // Seek bar progress is the level minus the range minimum. If there is no equalizer, 0 is
        // used as the minimum.
        short minLevel = 0;
        if (GlobalApp.equalizer != null) {
          minLevel = GlobalApp.equalizer.getBandLevelRange()[0];
        }
        // Where a bar's progress actually changes, its listener fires with fromUser false. It
        // writes the level again and refreshes the dB label but keeps the chosen preset index and
        // name. It also turns the switch on if it was off.
        for (int i = 0; i < seekBarContainer.getChildCount() - barOffset; i++) {
          View bandSeekBar = seekBarContainer.getChildAt(barOffset + i);
          SeekBar seekBar = (SeekBar) bandSeekBar.findViewById(R.id.equalizer_seekbar);
          seekBar.setProgress(GlobalApp.equalizerModels.get(i).getLevel() - minLevel);
        }
        dialog.dismiss();
      }
    });

    // Only a cancel runs this, such as the back key; OK dismisses the dialog without calling it.
    // Levels are restored by list position, and equalizerModels is then pointed at the snapshot
    // list itself.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        selectedPresetName = previousName;
        selectedPresetIndex = previousIndex;
        GlobalApp.internalEqualizer = previousInternal;
        for (int i = 0; i < savedBands.size(); i++) {
          ShortRange point = savedBands.get(i);
          try {
            if (GlobalApp.equalizer != null) {
              try {
                GlobalApp.equalizer.setBandLevel((short) i, point.getLevel());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        GlobalApp.equalizerModels = savedBands;
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
    // The dialog's buttons exist only after show(), so the styling and the initial disabled state
    // are applied here.
    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okButton.setTypeface(boldTypeface, Typeface.BOLD);
    okButton.setTextColor(getResources().getColor(R.color.colorPrimary));
    okButton.setEnabled(false);
    okButton.setAlpha(0.5f);
  }

  /**
   * Band levels are in millibels, and integer division by 100 gives whole decibels: -1500 shows
   * "-15 dB" and 250 shows "2 dB". This method assumes GlobalApp.equalizer is set and that the
   * band bars start at barOffset.
   */
  public void updateBandLevelLabel(int index) {
    View bandSeekBar = seekBarContainer.getChildAt(barOffset + index);
    TextView text = (TextView) bandSeekBar.findViewById(R.id.max_seek_eq);
    text.setText(GlobalApp.equalizer.getBandLevel((short) index) / 100 + " dB");
  }

  /**
   * Asks before deleting the user preset whose name is on the label. It then falls back to the
   * Custom state with the add button and leaves the current band levels as they are.
   */
  private void confirmDeletePreset() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setTitle("Delete Preset");
    builder.setMessage("Do you want to delete " + "Preset \"" + presetLabel.getText().toString() + "\" ");
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Names are compared ignoring case, and every match is removed. The i-- makes the loop
        // test the element that shifted into the removed slot, so presets saved as "Rock" and
        // "rock" are both removed.
        for (int i = 0; i < GlobalApp.customPresets.size(); i++) {
          if (GlobalApp.customPresets.get(i).getName().equalsIgnoreCase(presetLabel.getText().toString())) {
            GlobalApp.customPresets.remove(i--);
          }
        }
        // The selection becomes -1 (Custom) because the deleted preset no longer has an index. Any
        // user presets after it also move down one place in the combined numbering.
        selectedPresetName = getString(R.string.custom);
        selectedPresetIndex = -1;
        GlobalApp.equalizerCheck = selectedPresetIndex;
        presetLabel.setText(selectedPresetName);
        GlobalApp.internalEqualizer = true;
        addPresetButton.setImageResource(R.drawable.ic_add_black_24dp);
        addPresetButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            showCreatePresetDialog();
          }
        });
        dialog.dismiss();
      }
    });

    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    okButton.setTypeface(boldTypeface, Typeface.BOLD);
    okButton.setTextColor(getResources().getColor(R.color.colorPrimary));
    Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    cancelButton.setTypeface(boldTypeface, Typeface.BOLD);
    cancelButton.setTextColor(getResources().getColor(R.color.colorPrimary));
  }

  /**
   * Gives both arcs the same 0–100 scale and size (35% of GlobalApp.shortSide), hooks them to the
   * bass boost and virtualizer effects, and then restores their saved positions.
   */
  private void setupBassAndVirtualizer() {
    bassBoostArc = (SeekArc) findViewById(R.id.bass_boost);
    bassBoostArc.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.35);
    bassBoostArc.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.35);
    bassBoostArc.setMax(100);
    bassBoostArc.setArcWidth(9);
    bassBoostArc.setProgressWidth(12);
    bassBoostArc.setProgressColor(getResources().getColor(android.R.color.white));
    bassBoostArc.setArcColor(getResources().getColor(R.color.transparent_white));
    bassBoostArc.setRoundedEdges(true);
    virtualizerArc = (SeekArc) findViewById(R.id.virtualizer);
    virtualizerArc.setMax(100);
    virtualizerArc.setArcWidth(9);
    virtualizerArc.setProgressWidth(12);
    virtualizerArc.setRoundedEdges(true);
    virtualizerArc.setProgressColor(getResources().getColor(android.R.color.white));
    virtualizerArc.setArcColor(getResources().getColor(R.color.transparent_white));
    virtualizerArc.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.35);
    virtualizerArc.getLayoutParams().height = (int) (GlobalApp.shortSide * 0.35);
    bassBoostArc.setOnSeekArcChangeListener(
        new SeekArc.OnSeekArcChangeListener() {
          @Override public void onStartTrackingTouch(SeekArc seekArc) {
          }

          @Override public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
            try {
              if (GlobalApp.bassBoost != null) {
                // Strength is progress times 10, which covers 0–1000. Progress 45 writes 450 to
                // the effect and to GlobalApp.bassLevel. The level is stored even when the effect
                // is missing or rejects it.
                GlobalApp.bassBoost.setStrength((short) (progress * 10));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            GlobalApp.bassLevel = (short) (progress * 10);
            // At the ends of the scale the min/max strings are shown instead of 0 or 100.
            if (progress == 0 || progress == 100) {
              if (progress == 0) {
                bassProgressText.setText(R.string.min);
              } else {
                bassProgressText.setText(R.string.max);
              }
            } else {
              bassProgressText.setText(String.valueOf(progress));
            }
          }

          @Override public void onStopTrackingTouch(SeekArc seekArc) {
            // Releasing an arc turns on the switch through performClick, so the switch listener
            // enables the equalizer as well.
            if (!equalizerSwitch.isChecked()) {
              equalizerSwitch.performClick();
            }
          }
        });
    virtualizerArc.setOnSeekArcChangeListener(
        new SeekArc.OnSeekArcChangeListener() {
          @Override public void onStartTrackingTouch(SeekArc seekArc) {
          }

          @Override public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
            try {
              if (GlobalApp.virtualizer != null) {
                GlobalApp.virtualizer.setStrength((short) (progress * 10));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            GlobalApp.virtualizerLevel = (short) (progress * 10);
            if (progress == 0 || progress == 100) {
              if (progress == 0) {
                virtualizerProgressText.setText(R.string.min);
              } else {
                virtualizerProgressText.setText(R.string.max);
              }
            } else {
              virtualizerProgressText.setText(String.valueOf(progress));
            }
          }

          @Override public void onStopTrackingTouch(SeekArc seekArc) {
            if (!equalizerSwitch.isChecked()) {
              equalizerSwitch.performClick();
            }
          }
        });
    // The stored strength is converted back to the arc scale, so 450 becomes position 45.
    bassBoostArc.setProgress(GlobalApp.bassLevel / 10);
    virtualizerArc.setProgress(GlobalApp.virtualizerLevel / 10);
  }

  /**
   * Inflates the non-band bars from the same layout as the bands: loudness first and pre-amp
   * second when barOffset is 2, and only the pre-amp when it is 1. On these bars the min text
   * holds a short tag and the max text shows the current value.
   */
  private void setupPreAmpAndLoudnessBars() {
    if (barOffset == 2) {
      for (int i = 0; i < 2; i++) {
        final View bandSeekBar = getLayoutInflater().inflate(R.layout.equalizer_seekbar, null);
        TextView eqText = (TextView) bandSeekBar.findViewById(R.id.hertz_eq_text);
        eqText.setTypeface(typeface);
        TextView minText = (TextView) bandSeekBar.findViewById(R.id.min_seek_eq);
        TextView maxText = (TextView) bandSeekBar.findViewById(R.id.max_seek_eq);
        minText.setTypeface(typeface);
        maxText.setTypeface(typeface);
        final SeekBar seekBar = (SeekBar) bandSeekBar.findViewById(R.id.equalizer_seekbar);
        seekBar.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.6);
        if (i == 0) {
          minText.setText("LD");
          // loudnessLevel is kept at ten times the bar position, so a stored 350 shows "35" and
          // sets progress 35 on the 0–100 bar.
          maxText.setText(String.valueOf(GlobalApp.loudnessLevel / 10));
          seekBar.setMax(100);
          seekBar.setProgress(GlobalApp.loudnessLevel / 10);
          eqText.setText("Loudness Enhancer");
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // The target gain is progress × 10 millibels, so the bar's 0–100 spans 0–1000 mB.
              GlobalApp.loudnessLevel = progress * 10;
              try {
                if (GlobalApp.loudnessEnhancer != null) {
                  GlobalApp.loudnessEnhancer.setTargetGain(GlobalApp.loudnessLevel);
                }
              } catch (Exception e) {
                // Retry with the value scaled down before giving up
                try {
                  if (GlobalApp.loudnessEnhancer != null) {
                    GlobalApp.loudnessEnhancer.setTargetGain(GlobalApp.loudnessLevel / 10);
                  }
                } catch (Exception ignored) {
                  ignored.printStackTrace();
                  // Both attempts failed. The value and the first exception's message are logged
                  // to Crashlytics, and loudnessLevel keeps the new value anyway.
                  Crashlytics.log("Loudness enhancer problem value " + GlobalApp.loudnessLevel + " exception " + e.getMessage());
                }
              }
              updateLoudnessLabel();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
        } else {
          minText.setText("PA");
          maxText.setText(String.valueOf((int) (GlobalApp.preAmpLevelFloat * 10f)));
          // The pre-amp bar runs from 0 to 10, one step per tenth of the level.
          seekBar.setMax(10);
          seekBar.setProgress((int) (GlobalApp.preAmpLevelFloat * 10f));
          eqText.setText("Pre-Amplifier");
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Position 0 is treated as 1, so the stored level ranges from 0.1 to 1.0. Position 7
              // stores 0.7 and labels "7"; position 0 stores 0.1 and labels "1" while the thumb
              // stays at 0.
              if (progress == 0) progress = 1;
              GlobalApp.preAmpLevelFloat = progress / 10f;
              GlobalApp.preAmp.setLevel(Math.max(0.1f, GlobalApp.preAmpLevelFloat));
              updatePreAmpLabel();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
        }
        seekBarContainer.addView(bandSeekBar);
      }
    } else if (barOffset == 1) {
      // The same pre-amp bar as above, used alone when there is no loudness bar.
      final View bandSeekBar = getLayoutInflater().inflate(R.layout.equalizer_seekbar, null);
      TextView eqText = (TextView) bandSeekBar.findViewById(R.id.hertz_eq_text);
      eqText.setTypeface(typeface);
      TextView minText = (TextView) bandSeekBar.findViewById(R.id.min_seek_eq);
      TextView maxText = (TextView) bandSeekBar.findViewById(R.id.max_seek_eq);
      minText.setTypeface(typeface);
      maxText.setTypeface(typeface);
      final SeekBar seekBar = (SeekBar) bandSeekBar.findViewById(R.id.equalizer_seekbar);
      seekBar.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.6);
      minText.setText("PA");
      maxText.setText(String.valueOf((int) (GlobalApp.preAmpLevelFloat * 10f)));
      seekBar.setMax(10);
      seekBar.setProgress((int) (GlobalApp.preAmpLevelFloat * 10f));
      eqText.setText("Pre-Amplifier");
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (progress == 0) progress = 1;
          GlobalApp.preAmpLevelFloat = progress / 10f;
          GlobalApp.preAmp.setLevel(Math.max(0.1f, GlobalApp.preAmpLevelFloat));
          updatePreAmpLabel();
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      seekBarContainer.addView(bandSeekBar);
    }
  }

  /**
   * The pre-amp bar is child 1 when the loudness bar sits before it, and child 0 otherwise.
   */
  private void updatePreAmpLabel() {
    int prePosition = 1;
    if (barOffset == 1) {
      prePosition = 0;
    }
    View preAmpSeekBar = seekBarContainer.getChildAt(prePosition);
    TextView text = (TextView) preAmpSeekBar.findViewById(R.id.max_seek_eq);
    text.setText(String.valueOf((int) (GlobalApp.preAmpLevelFloat * 10f)));
  }

  /**
   * No loudness bar exists when barOffset is 1, so there is nothing to update.
   */
  private void updateLoudnessLabel() {
    if (barOffset == 2) {
      View loudnessSeekBar = seekBarContainer.getChildAt(0);
      TextView text = (TextView) loudnessSeekBar.findViewById(R.id.max_seek_eq);
      text.setText(String.valueOf(GlobalApp.loudnessLevel / 10));
    }
  }

  /**
   * Adds one bar per equalizer band after the extra bars. Each bar maps the band's level range
   * onto 0..(max − min). With the fallback ±1500 mB range the bar runs 0–3000, and a 0 mB level
   * sits at position 1500.
   */
  private void setupEqualizerBands() {
    short numberOfBands = GlobalApp.equalizer.getNumberOfBands();
    // Fallback range, kept when the effect throws while reporting its real range.
    short minEqualizer = -1500;
    short maxEqualizer = 1500;
    try {
      minEqualizer = GlobalApp.equalizer.getBandLevelRange()[0];
    } catch (Exception ignored) {
    }
    try {
      maxEqualizer = GlobalApp.equalizer.getBandLevelRange()[1];
    } catch (Exception ignored) {
    }
    for (short i = 0; i < numberOfBands; i++) {
      final View bandSeekBar = getLayoutInflater().inflate(R.layout.equalizer_seekbar, null);
      TextView eqText = (TextView) bandSeekBar.findViewById(R.id.hertz_eq_text);
      eqText.setTypeface(typeface);
      try {
        // Center frequencies are reported in milliHertz, so dividing by 1000 gives Hz. Bands
        // centered at 31, 250 and 2000 Hz get a name, and the others hide the name view.
        if (GlobalApp.equalizer.getCenterFreq(i) / 1000 == 31) {
          eqText.setText("Bass");
        } else if (GlobalApp.equalizer.getCenterFreq(i) / 1000 == 250) {
          eqText.setText("Mid");
        } else if (GlobalApp.equalizer.getCenterFreq(i) / 1000 == 2000) {
          eqText.setText("Treble");
        } else {
          eqText.setVisibility(View.GONE);
        }
      } catch (Exception ignored) {
        // If the frequency query throws, the names fall back to band positions 0, 2 and 3.
        if (i == 0) {
          eqText.setText("Bass");
        } else if (i == 2) {
          eqText.setText("Mid");
        } else if (i == 3) {
          eqText.setText("Treble");
        } else {
          eqText.setVisibility(View.GONE);
        }
      }
      int freq = GlobalApp.equalizer.getCenterFreq(i) / 1000;
      short bandLevel = GlobalApp.equalizer.getBandLevel(i);
      TextView minText = (TextView) bandSeekBar.findViewById(R.id.min_seek_eq);
      // Frequencies below 1000 Hz are shown in Hz. Higher ones are shown in whole kHz by integer
      // division, so 3600 Hz shows "3 KHz".
      if (freq < 1000) {
        minText.setText(freq + " Hz");
      } else {
        minText.setText(freq / 1000 + " KHz");
      }
      TextView maxText = (TextView) bandSeekBar.findViewById(R.id.max_seek_eq);
      maxText.setText(bandLevel / 100 + " dB");
      minText.setTypeface(typeface);
      maxText.setTypeface(typeface);
      SeekBar seekBar = (SeekBar) bandSeekBar.findViewById(R.id.equalizer_seekbar);
      seekBar.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.6);
      seekBar.setMax(maxEqualizer - minEqualizer);
      try {
        // The position comes from the stored model, not from the live effect. If there is no model
        // entry for this band, the error is logged and the bar keeps its default position.
        seekBar.setProgress(GlobalApp.equalizerModels.get(i).getLevel() - minEqualizer);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Copies the values into final locals, so the listener captures this band's index and the
      // range minimum.
      final short bandIndex = i;
      final short minBase = minEqualizer;
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          try {
            // A rejected level is only logged. The label update below reads the effect's actual
            // level, while equalizerModels records the requested one.
            GlobalApp.equalizer.setBandLevel(bandIndex, (short) (minBase + progress));
          } catch (Exception e) {
            e.printStackTrace();
          }
          updateBandLevelLabel(bandIndex);
          GlobalApp.equalizerModels.set(bandIndex, new ShortRange(bandIndex, (short) (minBase + progress)));
          // Only real drags switch the selection to Custom. Programmatic changes from the preset
          // picker arrive with fromUser false and keep the chosen preset.
          if (fromUser) {
            GlobalApp.equalizerCheck = -1;
            selectedPresetIndex = -1;
            selectedPresetName = getString(R.string.custom);
            presetLabel.setText(selectedPresetName);
            // Editing a band while a user preset is active turns the button back into the save
            // action.
            if (!GlobalApp.internalEqualizer) {
              GlobalApp.internalEqualizer = true;
              addPresetButton.setImageResource(R.drawable.ic_add_black_24dp);
              addPresetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  showCreatePresetDialog();
                }
              });
            }
          }
          if (!equalizerSwitch.isChecked()) {
            equalizerSwitch.performClick();
          }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      seekBarContainer.addView(bandSeekBar);
    }
  }

  /**
   * Attaches the wave view to the player's audio session. If that fails, the error is only logged
   * and the view stays unlinked.
   */
  private void setupVisualizer() {
    visualizerView = (AudioVisualization) findViewById(R.id.visualizer_view);
    try {
      visualizerView.linkTo(DbmHandler.Factory.newVisualizerHandler(getApplicationContext(),
          GlobalApp.mediaPlayerManager.getAudioSessionId()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onPause() {
    // The visualizer follows the activity lifecycle: it is paused here, resumed in onResume and
    // released in onDestroy.
    visualizerView.onPause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // visualizerView is assigned only when onCreate built the layout, so it can be null after an
    // early exit.
    if (visualizerView != null)
      visualizerView.onResume();
  }

  @Override
  public void onDestroy() {
    if (visualizerView != null) {
      visualizerView.release();
    }
    super.onDestroy();
  }

  /**
   * Asks for a name and saves the current band levels under it through savePreset. Create stays
   * disabled while the field is empty. A name made only of spaces counts as non-empty, and
   * existing names are not checked, so duplicates can be saved.
   */
  public void showCreatePresetDialog() {
    final View dialogView = getLayoutInflater().inflate(R.layout.playlist_dialog, null);
    final EditText nameInput = (EditText) dialogView.findViewById(R.id.playlistnametxt);
    nameInput.setHint("Preset Name");
    nameInput.getLayoutParams().width = (int) (GlobalApp.shortSide * 0.6);
    nameInput.setTypeface(typeface);
    ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.RadioDialogTheme);
    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
    builder.setTitle(getString(R.string.create_new_preset).toUpperCase(Locale.ENGLISH))
        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int whichButton) {
            String text = nameInput.getText().toString();
            savePreset(text);
            presetLabel.setText(text);
            dialog.dismiss();
          }
        }).setView(dialogView);
    View titleView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sleep_timer_title_single, null);
    TextView title = (TextView) titleView.findViewById(R.id.sleep_title);
    title.setTypeface(boldTypeface, Typeface.BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    title.setTextColor(getResources().getColor(R.color.dark_gray2));
    title.setText(getString(R.string.create_new_preset).toUpperCase());
    // This custom title view is shown in place of the title set on the builder above.
    builder.setCustomTitle(titleView);
    AlertDialog dialog = builder.create();
    dialog.setCancelable(true);
    dialog.show();
    // The button exists only after show(). It starts dimmed and disabled, and the watcher below
    // toggles it as text is entered or cleared.
    final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    okButton.setTextColor(getResources().getColor(R.color.colorPrimary));
    okButton.setAlpha(0.6f);
    okButton.setEnabled(false);
    nameInput.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          okButton.setAlpha(1.0f);
          okButton.setEnabled(true);
        } else {
          okButton.setAlpha(0.6f);
          okButton.setEnabled(false);
        }
      }
    });
    // The lookup returns null when the dialog has no message view, hence the check before
    // adjusting its margins.
    TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    if (tv != null) {
      LinearLayout.LayoutParams layoutPar = (LinearLayout.LayoutParams) tv.getLayoutParams();
      layoutPar.setMargins(40, 0, 40, 0);
      tv.setLayoutParams(layoutPar);
    }
    okButton.setTypeface(boldTypeface, Typeface.BOLD);
  }

  /**
   * Stores a copy of the current band models under the given name, appends it to the user presets
   * and selects it. The button then switches to delete.
   */
  public void savePreset(String text) {
    NamedEntries preset = new NamedEntries(text, new ArrayList<>(GlobalApp.equalizerModels));
    GlobalApp.customPresets.add(preset);
    GlobalApp.internalEqualizer = false;
    addPresetButton.setImageResource(R.drawable.ic_close_36dp);
    addPresetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        confirmDeletePreset();
      }
    });
    // The new entry is the last one in the combined list: with 10 built-in presets and now 3 user
    // presets, its index is 12.
    selectedPresetIndex = (GlobalApp.dataList.size() + GlobalApp.customPresets.size()) - 1;
    GlobalApp.equalizerCheck = selectedPresetIndex;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Plays the reverse of the opening transition set in onCreate.
    overridePendingTransition(R.animator.activity_open_scale, R.animator.activity_close_translate);
  }
}
