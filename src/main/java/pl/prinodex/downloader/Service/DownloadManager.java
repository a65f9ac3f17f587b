package pl.prinodex.downloader.Service;

import java.util.concurrent.ConcurrentHashMap;

import pl.prinodex.downloader.DownloadItem;

/**
 * Contract for a queue of DownloadItem tasks; implementations keep their tasks in a
 * ConcurrentHashMap keyed by String, exposed directly by getTasks.
 */
public interface DownloadManager {

    DownloadItem getCurrentTask();

    void addTask(DownloadItem task);

    void addTaskWithPriority(DownloadItem task, int priority);

    DownloadItem getNextTask();

    void removeTask(DownloadItem task);

    void pause();

    void resume();

    boolean isRunning();

    void cancel();

    boolean isCompleted();

    boolean hasTasks();

    ConcurrentHashMap<String, DownloadItem> getTasks();

    void start();

    void stop();

    int getTaskCount();

    boolean isActive();
}
