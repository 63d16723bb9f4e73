/*
 * Holds typed references to every view the activity_wifi_transfer_lab layout needs, each found by
 * looking it up under the inflated root. Both inflate overloads inflate the layout and hand its
 * root to bind. bind resolves 30 ids in a fixed order and builds the binding only if all of them
 * are found; the first absent one aborts with a NullPointerException naming its id. Four of the
 * fields are not views but nested ItemWifiTransferLabMetricBinding objects, created by binding
 * sub-layouts, so their views are reached one level deeper. The root must be a LinearLayout and is
 * exposed both through getRoot and through labRoot.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.filesync.lab.TransferTraceChartView;

public final class ActivityWifiTransferLabBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it typed as LinearLayout, and labRoot points at the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout labActions;

  @NonNull
  public final ScrollView labAnalysis;

  @NonNull
  public final LinearLayout labBack;

  @NonNull
  public final TextView labClear;

  @NonNull
  public final TextView labElapsed;

  @NonNull
  public final TextView labExport;

  @NonNull
  public final TextView labFile;

  @NonNull
  public final TextView labFiles;

  @NonNull
  public final LinearLayout labFilters;

  @NonNull
  public final TextView labFreeze;

  @NonNull
  public final TextView labGap;

  @NonNull
  public final LinearLayout labHints;

  @NonNull
  public final TextView labLegend;

  @NonNull
  public final RecyclerView labLog;

  @NonNull
  public final LinearLayout labLogPage;

  /**
   * Holds a binding, not a view. bind wraps the sub-layout found under lab_metric_avg with
   * ItemWifiTransferLabMetricBinding.bind, so its inner views are reached through this object. The
   * eta, now and peak fields below follow the same pattern.
   */
  @NonNull
  public final ItemWifiTransferLabMetricBinding labMetricAvg;

  @NonNull
  public final ItemWifiTransferLabMetricBinding labMetricEta;

  @NonNull
  public final ItemWifiTransferLabMetricBinding labMetricNow;

  @NonNull
  public final ItemWifiTransferLabMetricBinding labMetricPeak;

  @NonNull
  public final TextView labPause;

  @NonNull
  public final ProgressBar labProgress;

  @NonNull
  public final TextView labRadio;

  /**
   * Not a looked-up child: bind casts the root itself into this field, so labRoot and getRoot()
   * are the same object.
   */
  @NonNull
  public final LinearLayout labRoot;

  /**
   * The signal and speed charts share one view type and differ only by the id each was found
   * under.
   */
  @NonNull
  public final TransferTraceChartView labSignalChart;

  @NonNull
  public final TransferTraceChartView labSpeedChart;

  @NonNull
  public final TextView labStart;

  @NonNull
  public final TextView labState;

  @NonNull
  public final TextView labStats;

  @NonNull
  public final LinearLayout labTabs;

  @NonNull
  public final LinearLayout labToolbar;

  @NonNull
  public final LinearLayout labWindows;

  private ActivityWifiTransferLabBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout labActions, @NonNull ScrollView labAnalysis,
      @NonNull LinearLayout labBack, @NonNull TextView labClear, @NonNull TextView labElapsed,
      @NonNull TextView labExport, @NonNull TextView labFile, @NonNull TextView labFiles,
      @NonNull LinearLayout labFilters, @NonNull TextView labFreeze, @NonNull TextView labGap,
      @NonNull LinearLayout labHints, @NonNull TextView labLegend, @NonNull RecyclerView labLog,
      @NonNull LinearLayout labLogPage, @NonNull ItemWifiTransferLabMetricBinding labMetricAvg,
      @NonNull ItemWifiTransferLabMetricBinding labMetricEta,
      @NonNull ItemWifiTransferLabMetricBinding labMetricNow,
      @NonNull ItemWifiTransferLabMetricBinding labMetricPeak, @NonNull TextView labPause,
      @NonNull ProgressBar labProgress, @NonNull TextView labRadio, @NonNull LinearLayout labRoot,
      @NonNull TransferTraceChartView labSignalChart,
      @NonNull TransferTraceChartView labSpeedChart, @NonNull TextView labStart,
      @NonNull TextView labState, @NonNull TextView labStats, @NonNull LinearLayout labTabs,
      @NonNull LinearLayout labToolbar, @NonNull LinearLayout labWindows) {
    this.rootView = rootView;
    this.labActions = labActions;
    this.labAnalysis = labAnalysis;
    this.labBack = labBack;
    this.labClear = labClear;
    this.labElapsed = labElapsed;
    this.labExport = labExport;
    this.labFile = labFile;
    this.labFiles = labFiles;
    this.labFilters = labFilters;
    this.labFreeze = labFreeze;
    this.labGap = labGap;
    this.labHints = labHints;
    this.labLegend = labLegend;
    this.labLog = labLog;
    this.labLogPage = labLogPage;
    this.labMetricAvg = labMetricAvg;
    this.labMetricEta = labMetricEta;
    this.labMetricNow = labMetricNow;
    this.labMetricPeak = labMetricPeak;
    this.labPause = labPause;
    this.labProgress = labProgress;
    this.labRadio = labRadio;
    this.labRoot = labRoot;
    this.labSignalChart = labSignalChart;
    this.labSpeedChart = labSpeedChart;
    this.labStart = labStart;
    this.labState = labState;
    this.labStats = labStats;
    this.labTabs = labTabs;
    this.labToolbar = labToolbar;
    this.labWindows = labWindows;
  }

  /**
   * The covariant return type lets callers use the root as a LinearLayout without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container from which to build the root's layout params
   * until the root is added somewhere.
   */
  @NonNull
  public static ActivityWifiTransferLabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiTransferLabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given. The parent only shapes layout params, and
    // the returned view stays the layout's own root, so bind can cast it to LinearLayout.
    View root = inflater.inflate(R.layout.activity_wifi_transfer_lab, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast on the first absent id. On success every field is non-null; on failure no binding
   * is created, and nothing is cached between calls.
   */
  @NonNull
  public static ActivityWifiTransferLabBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Control leaves this block either by returning the finished binding or by break. A break
    // skips straight to the error path with id still set to the lookup that failed.
    missingId: {
      // Ids are checked in field-name order, so when several views are absent, the one reported is
      // the first in this sequence; for example, lab_actions is reported ahead of lab_windows.
      id = R.id.lab_actions;
      LinearLayout labActions = ViewBindings.findChildViewById(rootView, id);
      if (labActions == null) {
        break missingId;
      }

      id = R.id.lab_analysis;
      ScrollView labAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (labAnalysis == null) {
        break missingId;
      }

      id = R.id.lab_back;
      LinearLayout labBack = ViewBindings.findChildViewById(rootView, id);
      if (labBack == null) {
        break missingId;
      }

      id = R.id.lab_clear;
      TextView labClear = ViewBindings.findChildViewById(rootView, id);
      if (labClear == null) {
        break missingId;
      }

      id = R.id.lab_elapsed;
      TextView labElapsed = ViewBindings.findChildViewById(rootView, id);
      if (labElapsed == null) {
        break missingId;
      }

      id = R.id.lab_export;
      TextView labExport = ViewBindings.findChildViewById(rootView, id);
      if (labExport == null) {
        break missingId;
      }

      id = R.id.lab_file;
      TextView labFile = ViewBindings.findChildViewById(rootView, id);
      if (labFile == null) {
        break missingId;
      }

      id = R.id.lab_files;
      TextView labFiles = ViewBindings.findChildViewById(rootView, id);
      if (labFiles == null) {
        break missingId;
      }

      id = R.id.lab_filters;
      LinearLayout labFilters = ViewBindings.findChildViewById(rootView, id);
      if (labFilters == null) {
        break missingId;
      }

      id = R.id.lab_freeze;
      TextView labFreeze = ViewBindings.findChildViewById(rootView, id);
      if (labFreeze == null) {
        break missingId;
      }

      id = R.id.lab_gap;
      TextView labGap = ViewBindings.findChildViewById(rootView, id);
      if (labGap == null) {
        break missingId;
      }

      id = R.id.lab_hints;
      LinearLayout labHints = ViewBindings.findChildViewById(rootView, id);
      if (labHints == null) {
        break missingId;
      }

      id = R.id.lab_legend;
      TextView labLegend = ViewBindings.findChildViewById(rootView, id);
      if (labLegend == null) {
        break missingId;
      }

      id = R.id.lab_log;
      RecyclerView labLog = ViewBindings.findChildViewById(rootView, id);
      if (labLog == null) {
        break missingId;
      }

      id = R.id.lab_log_page;
      LinearLayout labLogPage = ViewBindings.findChildViewById(rootView, id);
      if (labLogPage == null) {
        break missingId;
      }

      // Each metric is found as a plain View because only its root is needed here. A null means no
      // view with this id exists under the root, and it is reported under this id before any
      // nested binding is attempted.
      id = R.id.lab_metric_avg;
      View labMetricAvg = ViewBindings.findChildViewById(rootView, id);
      if (labMetricAvg == null) {
        break missingId;
      }
      // The nested bind call resolves the sub-layout's own children. Any exception it raises
      // propagates out of this method unchanged, since nothing here catches it.
      ItemWifiTransferLabMetricBinding binding_labMetricAvg = ItemWifiTransferLabMetricBinding.bind(labMetricAvg);

      id = R.id.lab_metric_eta;
      View labMetricEta = ViewBindings.findChildViewById(rootView, id);
      if (labMetricEta == null) {
        break missingId;
      }
      ItemWifiTransferLabMetricBinding binding_labMetricEta = ItemWifiTransferLabMetricBinding.bind(labMetricEta);

      id = R.id.lab_metric_now;
      View labMetricNow = ViewBindings.findChildViewById(rootView, id);
      if (labMetricNow == null) {
        break missingId;
      }
      ItemWifiTransferLabMetricBinding binding_labMetricNow = ItemWifiTransferLabMetricBinding.bind(labMetricNow);

      id = R.id.lab_metric_peak;
      View labMetricPeak = ViewBindings.findChildViewById(rootView, id);
      if (labMetricPeak == null) {
        break missingId;
      }
      // Same two-step pattern as the other metrics: locate and null-check the root here, then wrap
      // it in its own binding.
      ItemWifiTransferLabMetricBinding binding_labMetricPeak = ItemWifiTransferLabMetricBinding.bind(labMetricPeak);

      id = R.id.lab_pause;
      TextView labPause = ViewBindings.findChildViewById(rootView, id);
      if (labPause == null) {
        break missingId;
      }

      id = R.id.lab_progress;
      ProgressBar labProgress = ViewBindings.findChildViewById(rootView, id);
      if (labProgress == null) {
        break missingId;
      }

      id = R.id.lab_radio;
      TextView labRadio = ViewBindings.findChildViewById(rootView, id);
      if (labRadio == null) {
        break missingId;
      }

      // Cast rather than looked up. It throws ClassCastException if the layout's root is not a
      // LinearLayout, even when every child lookup so far has succeeded.
      LinearLayout labRoot = (LinearLayout) rootView;

      id = R.id.lab_signal_chart;
      TransferTraceChartView labSignalChart = ViewBindings.findChildViewById(rootView, id);
      if (labSignalChart == null) {
        break missingId;
      }

      id = R.id.lab_speed_chart;
      TransferTraceChartView labSpeedChart = ViewBindings.findChildViewById(rootView, id);
      if (labSpeedChart == null) {
        break missingId;
      }

      id = R.id.lab_start;
      TextView labStart = ViewBindings.findChildViewById(rootView, id);
      if (labStart == null) {
        break missingId;
      }

      id = R.id.lab_state;
      TextView labState = ViewBindings.findChildViewById(rootView, id);
      if (labState == null) {
        break missingId;
      }

      id = R.id.lab_stats;
      TextView labStats = ViewBindings.findChildViewById(rootView, id);
      if (labStats == null) {
        break missingId;
      }

      id = R.id.lab_tabs;
      LinearLayout labTabs = ViewBindings.findChildViewById(rootView, id);
      if (labTabs == null) {
        break missingId;
      }

      id = R.id.lab_toolbar;
      LinearLayout labToolbar = ViewBindings.findChildViewById(rootView, id);
      if (labToolbar == null) {
        break missingId;
      }

      // lab_windows is the last lookup; reaching the return below means all 30 ids resolved.
      id = R.id.lab_windows;
      LinearLayout labWindows = ViewBindings.findChildViewById(rootView, id);
      if (labWindows == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list exactly. Many neighbours share
      // a type, such as the TextViews, so a swap would still compile but wire views to the wrong
      // fields.
      return new ActivityWifiTransferLabBinding((LinearLayout) rootView, labActions, labAnalysis,
          labBack, labClear, labElapsed, labExport, labFile, labFiles, labFilters, labFreeze,
          labGap, labHints, labLegend, labLog, labLogPage, binding_labMetricAvg, binding_labMetricEta,
          binding_labMetricNow, binding_labMetricPeak, labPause, labProgress, labRadio, labRoot,
          labSignalChart, labSpeedChart, labStart, labState, labStats, labTabs, labToolbar,
          labWindows);
    }
    // For example, a failure at lab_gap yields a name ending in id/lab_gap, which is appended to
    // the message below.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException signals the missing view, so callers handling layout errors must
    // expect this type rather than an inflation exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
