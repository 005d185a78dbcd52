package ru.pelraro.mrgservice;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

class ActivityStack {
    private final List<Activity> activities = new LinkedList<Activity>();

    Activity getTopActivity() {
        if (activities.size() == 0) {
            return null;
        } else {
            return activities.get(0);
        }
    }

    void removeActivity(final Activity activity) {
        activities.remove(activity);
    }

    void addActivity(final Activity activity) {
        if (activities.contains(activity)) {
            return;
        }

        activities.add(0, activity);
    }
}
