/*
 * Keeps one process-wide set of processes to kill, keyed by ApplicationInfo hash, along with a
 * mode and a running flag. addProcess wakes threads waiting on this object's monitor. isFinished
 * reports done only when no run is in progress and every entry has its killed flag set.
 * Unparceling refills this same singleton instead of building a new object.
 */
package com.pelvorix.android.animation;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class KillProcessData extends ItemDataList<KillProcessData.ProcessInfo> {

    /**
     * killed starts false and is not parceled, so entries read from a Parcel start unkilled.
     */
    public static class ProcessInfo {
        public ApplicationInfo appInfo;
        public int pid;
        public boolean killed;

        public ProcessInfo(ApplicationInfo appInfo, int pid) {
            this.appInfo = appInfo;
            this.pid = pid;
            this.killed = false;
        }
    }

    private static class SingletonHolder {
        private static final KillProcessData INSTANCE = new KillProcessData();
    }

    public static KillProcessData getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private int mode = 0;

    public void setMode(int value) {
        mode = value;
    }

    public void addProcess(ApplicationInfo info, int pid) {
        // A null info is ignored; an app already present keeps its first entry and pid.
        if (info != null) {
            ProcessInfo pi = new ProcessInfo(info, pid);
            putItem(info.hashCode(), pi);
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Reads in the order writeToParcel writes; the items are cleared first, so only the parceled
     * entries remain.
     */
    public void readFromParcel(Parcel in) {
        mode = in.readInt();
        getItems().clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ApplicationInfo ai = in.readParcelable(ProcessInfo.class.getClassLoader());
            int pid = in.readInt();
            addProcess(ai, pid);
        }
    }

    public int getMode() {
        return mode;
    }

    // False only while the kill TaskManager.launch runs.
    private volatile boolean finished = true;

    public Map<Integer, ProcessInfo> getProcesses() {
        return getItems();
    }

    public void setRunning(boolean running) {
        finished = !running;
    }

    /**
     * True once the kill TaskManager.launch runs is over and every app it added has been shown
     * (its killed flag set), so the result screen's scan keeps going until the last row is in.
     */
    public boolean isFinished() {
        // With no items and finished true, the loop does nothing and the result is true.
        if (!finished) {
            return false;
        }
        for (ProcessInfo info : getItems().values()) {
            if (!info.killed) {
                return false;
            }
        }
        return true;
    }

    private KillProcessData() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(getItems().size());
        ProcessInfo info;
        for (Map.Entry<Integer, ProcessInfo> e : getItems().entrySet()) {
            info = e.getValue();
            dest.writeParcelable(info.appInfo, 0);
            dest.writeInt(info.pid);
        }
    }

    public static Parcelable.Creator<KillProcessData> CREATOR = new Creator<KillProcessData>() {

        public KillProcessData[] createArray(int size) {
            return new KillProcessData[size];
        }

        public KillProcessData readData(Parcel source) {
            // Returns the singleton itself, so each createFromParcel overwrites the shared state.
            KillProcessData data = KillProcessData.getInstance();
            data.readFromParcel(source);
            return data;
        }

        @Override
        public KillProcessData createFromParcel(Parcel source) {
            return readData(source);
        }

        @Override
        public KillProcessData[] newArray(int size) {
            return createArray(size);
        }

    };

}
