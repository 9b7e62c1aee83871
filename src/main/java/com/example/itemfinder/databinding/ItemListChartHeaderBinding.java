/*
 * Binds the item_list_chart_header layout. bind looks up the pie chart, the group toggle and the
 * legend under the given root, and both inflate overloads go through bind too. Unlike the other
 * children, chartContainer is not searched for; it is the root view cast to LinearLayout. As a
 * result, chartContainer and getRoot() return the same object. Any missing child stops bind with
 * an exception naming that view.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.example.itemfinder.ui.widget.CategoryPieChart;

/**
 * {@link ViewBinding} for {@code item_list_chart_header.xml}.
 */
public final class ItemListChartHeaderBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CategoryPieChart categoryPieChart;

    /**
     * Same instance as rootView, so a change made through either field affects the one view.
     */
    @NonNull
    public final LinearLayout chartContainer;

    @NonNull
    public final TextView chartGroupToggle;

    @NonNull
    public final LinearLayout chartLegend;

    private ItemListChartHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull CategoryPieChart categoryPieChart, @NonNull LinearLayout chartContainer,
            @NonNull TextView chartGroupToggle, @NonNull LinearLayout chartLegend) {
        this.rootView = rootView;
        this.categoryPieChart = categoryPieChart;
        this.chartContainer = chartContainer;
        this.chartGroupToggle = chartGroupToggle;
        this.chartLegend = chartLegend;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListChartHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListChartHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attaching off, so parent only supplies layout params. The view is added to
        // parent below, and only if asked.
        View root = inflater.inflate(R.layout.item_list_chart_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemListChartHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.category_pie_chart;
            CategoryPieChart categoryPieChart = ViewBindings.findChildViewById(rootView, id);
            if (categoryPieChart == null) {
                break missingId;
            }

            // No lookup or null check is needed because rootView itself is used. A root that is
            // not a LinearLayout throws ClassCastException here, after the pie chart lookup has
            // already succeeded.
            LinearLayout chartContainer = (LinearLayout) rootView;

            id = R.id.chart_group_toggle;
            TextView chartGroupToggle = ViewBindings.findChildViewById(rootView, id);
            if (chartGroupToggle == null) {
                break missingId;
            }

            id = R.id.chart_legend;
            LinearLayout chartLegend = ViewBindings.findChildViewById(rootView, id);
            if (chartLegend == null) {
                break missingId;
            }

            return new ItemListChartHeaderBinding((LinearLayout) rootView, categoryPieChart,
                    chartContainer, chartGroupToggle, chartLegend);
        }
        // id still holds the last id assigned, which is the one whose lookup failed.
        // chart_container can never appear here, since it has no lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
