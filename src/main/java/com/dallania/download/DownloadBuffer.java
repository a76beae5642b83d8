package com.dallania.download;

import android.os.Looper;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadBuffer {

    public String userAgent;
    /**
     * Contains set of buffered data chunks.
     */
    LinkedList<Chunk> chunks;
    /**
     * Actual download url.
     */
    URL url;
    /**
     * Speed statistic
     */
    SpeedStats speed;
    /**
     * Position from which next download request should start If equals to end
     * of data, then all data has been downloaded and added to buffer
     */
    long nextPosition;
    /**
     * Number of bytes currently in the buffer.
     */
    long bufferedBytes;
    /**
     * Current reading position, from where nextChunk returns data.
     */
    protected long readPosition;
    /**
     * End of data identifier
     */
    protected long contentLength;
    /**
     * End of range identifier
     */
    protected long endPosition;
    /**
     * Maximum number of concurrently buffered chunks
     */
    private int maxChunks;
    /**
     * Size of single requested chunk
     */
    private long chunkSize;
    /**
     * Download task
     */
    protected DownloadTask task;

    /**
     * Thread executor.
     */
    private ExecutorService executor;

    /**
     * Explicitly requested end position, 0 or less if none.
     */
    private long seekPosition;

    private boolean stopped = false;

    /**
     * Buffer initialization.
     *
     * @param u download url
     */
    public DownloadBuffer(URL u) {

        userAgent = "";

        maxChunks = 10;

        chunkSize = 256 * 1024 + 8 * 1024;

        readPosition = 0;

        // initialize download variables
        url = u;

        task = null;
        endPosition = -1;
        contentLength = -1;
        readPosition = 0;
        speed = new SpeedStats();
        nextPosition = 0;

        seekPosition = 0;

        // initialize chunks list and buffered bytes
        chunks = new LinkedList<Chunk>();

        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "HTTPDownloadTask");
            }
        });

    }

    /**
     * Class holding download statistics.
     *
     */
    private final static class SpeedStats {

        /**
         * Minimum transfer speed [bits/s]
         */
        public int min = 0;

        /**
         * Maximum transfer speed [bits/s]
         */
        public int max = 0;

        /**
         * Average transfer speed [bits/s]
         */
        public int average = 0;

        /**
         * Last recorded data rate [bits/s]
         */
        public int last = 0;

        /**
         * Sum of numbers in window.
         * Used for calculation of downloading average used data rate
         */
        int windowSum;

        /**
         * Set of last recorded data rates
         */
        LinkedList<Integer> window;

        /**
         * Default constructor
         */
        public SpeedStats() {

            window = new LinkedList<Integer>();
            min = -1;
            
        }

    }

    /**
     * Requests chunk of data from server.
     *
     * @param start Range's start position
     * @param length Range length
     *
     */
    private void requestRange(long start, long length) throws EndOfDataException {

        if (stopped)
            return;

        // do nothing while a previous task is still running
        if (task != null)
            return;

        new StringBuilder("LOAD").append(Thread.currentThread().toString());

        // throw exceptions if requested segment exceeds buffer limits
        if (endPosition > -1 && (start >= endPosition)) {
            throw new EndOfDataException();
        }

        // acquire download config object
        DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();

        // set streaming server url
        config.url = url;

        config.ranges.add(new DownloadTask.ByteRange(start, length));

        if (!userAgent.isEmpty())
            config.userAgent = userAgent;

        /*
         * Clip the requested range to the end position.
         */
        if (endPosition > -1 && (start + length) > endPosition) {
            config.ranges.clear();
            config.ranges.add(new DownloadTask.ByteRange(start, endPosition
                    - start));
        }

        // create download task
        task = new DownloadTask(Looper.myLooper(), config,
                new DownloadTask.DownloadListener() {

            /**
             * Called when download task has ended.
             * Requests the next chunk.
             */
            @Override
            public void onFinished() {

                // set download task to null
                task = null;

                // try to fill buffer with next chunk
                try {

                    fill();

                } catch (DownloadException ex) {

                    // keep the exception for the moment we read the buffer
                    pendingError = ex;

                } catch (EndOfDataException ex) {

                }


            }

            /**
             *
             * Handles new data and adds it to the buffer.
             *
             * @param chunk Chunk received from HTTP server.
             */
            @Override
            public void onChunk(Chunk chunk) {

                // set end_of_data
                if (contentLength == -1) {
                    contentLength = chunk.totalSize;
                }

                if (endPosition == -1) {
                    endPosition = chunk.totalSize;
                }

                // set next position from downloaded chunk
                bufferedBytes += chunk.length;
                nextPosition = chunk.start + chunk.length;

                // update speed statistics
                int rate = (int) (chunk.length * 1000 * 8 / (chunk.elapsedMs <= 0 ? 1
                        : chunk.elapsedMs));

                speed.last = rate;
                speed.min = Math.min(speed.min == -1 ? rate : speed.min,
                        rate);
                speed.max = Math.max(speed.max, rate);

                // measure average speed with moving window
                if (speed.window.size() > 5) {
                    speed.windowSum -= speed.window.pollLast();
                }

                speed.window.push(rate);
                speed.windowSum += rate;

                speed.average = speed.windowSum / speed.window.size();

                Double.toString(speed.average / 1000.0);
                Double.toString(speed.min / 1000.0);
                Double.toString(speed.max / 1000.0);
                Double.toString(speed.last / 1000.0);

                chunks.add(chunk);
            }

            /**
             * Keeps the first error of the download.
             *
             * @param ex download error
             *
             */
            @Override
            public void onError(final DownloadException ex) {

                // save the error but continue listening for
                // newer errors from requests
                if (pendingError == null)
                    pendingError = ex;


                // set request to null so new one can be created
                task = null;

            }
        });

        executor.submit(task);

    }

    DownloadException pendingError;


    /**
     * Retrieve as many chunks from the server as possible.
     *
     */
    private void fill() throws DownloadException, EndOfDataException {

        // retrieve pending error if there is any
        if (pendingError != null) {

            final DownloadException exception = pendingError;

            pendingError = null;

            // throw catched exception
            throw exception;

        }

        // fill buffer if there aren't any requests running
        if (task != null) {

            // buffer download is running, don't fill
            return;

        }

        // fill until chunk buffer is full (there are maxChunks chunks
        // buffered) or there aren't any remote data;
        if (chunks.size() < maxChunks
                && (endPosition == -1 || endPosition > nextPosition)) {

            // request new binaryChunk of data
            requestRange(nextPosition, chunkSize);

        }

    }

    public final void stop() {
        
        stopped = true;
        
        // cancel active request
        if (task != null) {

            task.cancel();

        }

        executor.shutdown();

        // set task to null
        task = null;

    }

    public final void setEndPosition(long endRange) {

        seekPosition = endRange;

        endPosition = seekPosition > 0 ? seekPosition : contentLength;

    }

    public void startAt(long pos, long chunkSize, int maxChunks) throws EndOfDataException {

        this.maxChunks = maxChunks;
        this.chunkSize = chunkSize;

        nextPosition = pos;

        // request first range
        requestRange(pos, chunkSize);

    }

    /**
     * Returns number of bytes which can be read withour buffering.
     *
     * @return Number of available bytes.
     */
    public long available() throws DownloadException, EndOfDataException {

        // return 0 if there aren't any buffered chunks
        if (chunks.size() == 0) {

            // EXCEPTION: everything up to the end position has been read
            if (endPosition > -1 && nextPosition >= endPosition) {
                throw new EndOfDataException();
            }

            // fill buffer if no chunks are buffered
            fill();

            return 0;

        }

        // EXCEPTION: throw end of data exception
        if (endPosition > -1 && readPosition == endPosition) {

            throw new EndOfDataException();

        }

        // pending error: re-throw exception
        if (pendingError != null) {

            final DownloadException error = pendingError;

            // reset pending error
            pendingError = null;

            throw error;

        }

        // amount of data available
        long available = 0;

        // add to available data left parts of buffered chunks on the list
        for (final Chunk c : chunks) {
            available += c.length - Math.max(0, readPosition - c.start);
        }

        // fill buffered chunks
        fill();

        return available;

    }

    /**
     * Moves the read pointer to new position
     *
     * @param p new position
     */
    public void seek(long p) throws DownloadException, EndOfDataException {

        // throw error if there was pending error
        if (pendingError != null) {

            final DownloadException error = pendingError;

            // reset pending error
            pendingError = null;

            throw error;

        }

        // reset read position
        readPosition = 0;

        // skip all the chunks ending before
        Iterator<Chunk> iterator = chunks.iterator();
        Chunk chunk;

        while (iterator.hasNext()) {

            chunk = iterator.next();

            if (chunk.start + chunk.length <= p) {

                bufferedBytes -= chunk.length;
                iterator.remove();
            } else if (chunk.start > p) {

                break;
            } else if (chunk.start <= p && (chunk.start + chunk.length) > p) {

                // found chunk where the specified offset begins,
                readPosition = p;

                fill();
                return;
            }

        }

        // cancel pending or running task
        if (task != null) {

            task.cancel();

        }

        // set executing task to null
        task = null;

        // need to load the whole buffer from scratch
        chunks.clear();
        bufferedBytes = 0;

        nextPosition = p;
        requestRange(p, chunkSize);

        readPosition = 0;

    }

    public final Chunk nextChunk() throws DownloadException, EndOfDataException {

        // pending error: re-throw exception
        if (pendingError != null && chunks.size() == 0) {

            final DownloadException error = pendingError;

            // reset pending error
            pendingError = null;

            throw error;

        }

        // EXCEPTION: throw end of data exception
        if (readPosition == endPosition && endPosition > -1) {

            throw new EndOfDataException();

        }

        // EXCEPTON: no available chunks
        if (chunks.size() == 0) {

            return null;

        }

        // pick binaryChunk from the queue
        Chunk chunk = chunks.pollFirst();

        // reduce buffered bytes
        bufferedBytes -= chunk.length;

        Chunk result = chunk;

        // drop the part of the chunk lying before the read position
        if (readPosition > chunk.start) {

            Chunk realChunk = new Chunk();

            realChunk.start = readPosition;
            realChunk.url = chunk.url;
            realChunk.elapsedMs = chunk.elapsedMs;
            realChunk.length = chunk.length;
            realChunk.totalSize = chunk.totalSize;

            int from = (int) (readPosition - chunk.start);
            int to = (int) (chunk.length);

            realChunk.data = Arrays.copyOfRange(chunk.data, from, to);
            realChunk.length = realChunk.data.length;

            result = realChunk;

        }

        // shift read position to the point after read chunk
        readPosition = chunk.start + chunk.length;

        // fill buffer with next parts
        fill();

        return result;

    }

}
