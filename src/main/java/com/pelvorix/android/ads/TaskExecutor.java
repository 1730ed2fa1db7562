/*
 * Queues Tasks and runs them on a ThreadPoolExecutor, capping the number of worker loops at
 * maxThreads. submit adds to the task list, and drainQueue starts TaskWorkers. Each worker pulls
 * tasks through takeTask until none remain, then reports to onWorkerDone. After each task that has
 * a result, cleanup is posted to the UI thread through pooled TaskRunnables. taskLists,
 * activeCount and pendingCount are shared and changed under the executor's lock.
 */
package com.pelvorix.android.ads;

import com.pelvorix.android.tools.AppUtils;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private int maxThreads;
    /**
     * Tasks are always taken from and added to the last list. pollTask drops an exhausted list
     * only while more than one list remains.
     */
    private LinkedList<LinkedList<Task>> taskLists = new LinkedList<LinkedList<Task>>();
    /**
     * activeCount counts workers started and not yet finished; pendingCount counts queued tasks
     * not yet taken.
     */
    private int activeCount = 0;
    private int pendingCount = 0;
    private boolean shutdown = false;
    private ObjectPool<TaskWorker> workerPool = new ObjectPool<TaskWorker>(3);
    ObjectPool<TaskRunnable> runnablePool = new ObjectPool<TaskRunnable>(3);
    private TaskListener listener = new TaskListener() {
    };

    BlockingQueue<Runnable> queue;
    ThreadPoolExecutor threadPool;

    /**
     * default thread pool
     */
    public TaskExecutor() {
        // No core threads, a maximum of one thread per available processor, and thread priority 3.
        this(0, Runtime.getRuntime().availableProcessors(), 3);
    }

    public TaskExecutor(int numThreads) {
        this(0, numThreads, 3);
    }

    public TaskExecutor(int numThreads, int maxThreads, int threadPriority) {
        init(numThreads, maxThreads, threadPriority);
    }

    void init(int numThreads, int maxThreads, int threadPriority) {
        this.maxThreads = maxThreads;
        taskLists.add(new LinkedList<Task>());
        queue = new SynchronousQueue<Runnable>();


        // A SynchronousQueue holds no tasks, so execute either hands the worker to an idle thread,
        // starts a new one up to maxThreads, or throws RejectedExecutionException. Idle threads
        // end after 60 seconds.
        threadPool = new ThreadPoolExecutor(numThreads, this.maxThreads, 60L, TimeUnit.SECONDS, queue,
                new PriorityThreadFactory(threadPriority));

    }

    /**
     * Submits a task to the thread pool.
     *
     * @param task The task to be submitted
     */
    public void submit(Task task) {
        synchronized (this) {
            taskLists.getLast().add(task);
            pendingCount++;
        }
        drainQueue();
    }

    /**
     * Submits a task to the thread pool.
     *
     * @param task     The task to be submitted.
     */
    public void submitWithPriority(Task task, boolean priority) {
        synchronized (this) {
            LinkedList<Task> taskList = taskLists.getLast();

            // Urgent tasks go to the head, so among urgent ones the newest runs first: urgent A
            // submitted before urgent B means B runs before A.
            if (priority) {
                taskList.addFirst(task);
            } else {
                taskList.addLast(task);
            }
            pendingCount++;
        }
        drainQueue();
    }

    /**
     * Callers must hold the executor lock; takeTask does. When the last list is empty and others
     * exist, it is removed and polling recurses into the previous list.
     */
    private Task pollTask() {
        LinkedList<Task> list = taskLists.getLast();
        Task task = list.poll();
        if (task != null) {
            if (list.isEmpty() && taskLists.size() > 1) {
                taskLists.remove(list);
            }
        } else {
            if (taskLists.size() > 1) {
                taskLists.remove(list);
                task = pollTask();
            } else {
                task = null;
            }
        }
        return task;
    }

    /**
     * Takes out the next task in the queue.
     *
     * @return A task to be executed.
     */
    private Task takeTask() {
        synchronized (this) {
            Task task = pollTask();
            if (task != null) {
                pendingCount--;
            }
            return task;
        }
    }

    /**
     * Returns the worker to the pool and resets activeCount to zero if it falls outside 0 to
     * maxThreads-1. When no workers remain, drainQueue is posted to the UI thread so that tasks
     * still pending get new workers.
     */
    private void onWorkerDone(TaskWorker taskWorker) {
        synchronized (this) {
            activeCount--;
            workerPool.release(taskWorker);
            if (activeCount < 0 || activeCount >= maxThreads) {
                activeCount = 0;
            }
            if (activeCount == 0) {
                AppUtils.runOnUiThread(drainRunnable);
            }
        }

    }

    Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            drainQueue();
        }
    };

    private synchronized void drainQueue() {
        startWorkers();
    }

    private TaskWorker obtainWorker() {
        TaskWorker worker = workerPool.acquire();
        if (worker == null) {
            worker = new TaskWorker();
        }
        return worker;
    }

    /**
     * pendingCount drops only when a worker takes a task, so one pending task can start up to
     * maxThreads workers. With maxThreads 2, one task and no active workers, two workers start;
     * the one that finds no task exits through onWorkerDone.
     */
    private synchronized void startWorkers() {
        while (activeCount < maxThreads && pendingCount > 0) {
            activeCount++;
            TaskWorker worker = null;
            try {
                worker = obtainWorker();
                threadPool.execute(worker);
            } catch (RejectedExecutionException e) {
                onWorkerDone(worker);
            }
        }
    }

    /**
     * Loops until takeTask returns null or shutdown is set. Cleanup is posted to the UI thread,
     * while onFinished runs right away on this thread and may run before cleanup. Any Exception or
     * Error ends the loop, but onWorkerDone still runs, so activeCount stays balanced.
     */
    private class TaskWorker implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("TaskQueue");
            try {
                while (!shutdown) {
                    Task task = takeTask();
                    if (task == null) {
                        break;
                    }

                    task.execute(listener);
                    if (task.hasResult()) {
                        TaskRunnable taskRunnable = obtainRunnable();
                        if (taskRunnable != null) {
                            taskRunnable.task = task;
                            AppUtils.runOnUiThread(taskRunnable);
                        }
                    }
                    task.onFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            onWorkerDone(this);
        }
    }

    private TaskRunnable obtainRunnable() {
        if (runnablePool == null) {
            return null;
        }
        TaskRunnable taskRunnable = runnablePool.acquire();
        if (taskRunnable == null) {
            taskRunnable = new TaskRunnable();
        }
        return taskRunnable;
    }

    /**
     * Runs on the UI thread and clears task before returning itself to the pool, so pooled
     * runnables hold no finished task.
     */
    private class TaskRunnable implements Runnable {
        Task task;

        @Override
        public void run() {
            task.cleanup();
            task = null;
            runnablePool.release(this);
        }
    }

    public interface TaskListener {
    }

    public static abstract class Task {


        /**
         * Executes the task
         */
        public abstract void execute(TaskListener listener);

        /**
         * Defaults to true, so every task's cleanup is posted unless a subclass overrides this.
         */
        public boolean hasResult() {
            return true;
        }

        public void onFinished() {

        }

        public void cleanup() {

        }

    }

    /**
     * Every pool thread gets the constructor's priority; the shown constructors pass 3, below
     * Thread.NORM_PRIORITY.
     */
    static final class PriorityThreadFactory implements ThreadFactory {

        int priority;

        PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(priority);
            return t;
        }
    }

}
