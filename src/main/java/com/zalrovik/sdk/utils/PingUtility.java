/*
 * Runs the system ping command against a domain on a small thread pool, parses its summary lines
 * into a metadata map, and reports any run with packet loss to the Realtime Database node
 * "ping_errors" and as an Analytics event. pingDomain submits a task that calls performPing, logs
 * the counts and round-trip times, and passes the values on to reportErrorToFirebase unless the
 * loss string is exactly "0%". The map's keys and boxed value types are the contract between these
 * methods, since pingDomain casts each value back. shutdown drains the pool and waits up to 60
 * seconds before interrupting running pings.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtility {
    private static final String TAG = "PingUtility";
    /**
     * Default packet count, used when pingDomain is given a count below 1.
     */
    private static final int NUMBER_OF_PACKETS = 4;
    /**
     * Payload size in bytes, passed to ping as -s and also stored in each report.
     */
    private static final int PACKET_SIZE = 64;
    /**
     * Seconds between packets, passed as -i. It is formatted with one decimal place and also
     * stored in each report.
     */
    private static final float INTERVAL = 0.5f;
    private static final int MAX_RETRIES = 1;
    private static final int READ_TIMEOUT_MS = 10000;

    private final Context context;
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Every report is pushed as a new child under this node.
     */
    private final DatabaseReference databaseReference;
    private final ExecutorService executorService;

    public PingUtility(Context context, FirebaseAnalytics firebaseAnalytics) {
        this.context = context;
        this.firebaseAnalytics = firebaseAnalytics;
        this.databaseReference = FirebaseDatabase.getInstance().getReference("ping_errors");
        // Extra threads beyond the 2 core ones start only once the 10-slot queue is full. With 4
        // running and 10 queued, or after shutdown, a further ping is dropped and logged.
        this.executorService = new ThreadPoolExecutor(
                2, 4, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10),
                (task, executor) -> Log.e(TAG, "Ping rejected: pool busy or shut down"));
    }

    /**
     * Returns at once; all pinging, parsing and reporting happen on a pool thread. For example, a
     * count of 0 or -3 becomes 4.
     */
    public void pingDomain(String domain, int packetCount) {
        // 如果数据包数量无效，使用默认值
        final int finalPacketCount = (packetCount < 1) ? NUMBER_OF_PACKETS : packetCount;
        
        executorService.submit(() -> {
            Map<String, Object> result = performPing(domain, finalPacketCount);
            if (result == null) {
                Log.e(TAG, "Ping 结果为空: " + domain);
                return;
            }

            // HashMap.getOrDefault falls back only when a key is absent, not when it maps to null.
            // The casts below unbox the stored Integer, Long and Double values, so the types
            // written in performPing must stay as they are.
            String packetLoss = (String) result.getOrDefault("packetLoss", "0%");
            Log.d(TAG, String.format(
                    "%s 的 Ping 统计信息:\n" +
                    "    数据包: 已发送 = %d，已接收 = %d，丢失 = %d (%s 丢失)，\n" +
                    "往返行程的估计时间(以毫秒为单位):\n" +
                    "    最短 = %.0fms，最长 = %.0fms，平均 = %.0fms",
                    (String) result.getOrDefault("domain", domain),
                    (int)result.getOrDefault("transmitted", 0),
                    (int)result.getOrDefault("received", 0),
                    (int)result.getOrDefault("transmitted", 0) - (int)result.getOrDefault("received", 0),
                    packetLoss,
                    (double)result.getOrDefault("minRtt", 0.0),
                    (double)result.getOrDefault("maxRtt", 0.0),
                    (double)result.getOrDefault("avgRtt", 0.0)));

            // Any loss other than exactly "0%" is reported, including the "100%" left in place
            // when performPing hits an exception.
            if (!packetLoss.equals("0%")) {
                reportErrorToFirebase(
                    (String) result.getOrDefault("domain", domain),
                    (String) result.getOrDefault("pingError", "未知错误"),
                    packetLoss,
                    (double) result.getOrDefault("avgRtt", 0.0),
                    (double) result.getOrDefault("minRtt", 0.0),
                    (double) result.getOrDefault("maxRtt", 0.0),
                    (String) result.getOrDefault("rawOutput", ""),
                    (int) result.getOrDefault("retryCount", 0),
                    (long) result.getOrDefault("duration", 0L),
                    (int) result.getOrDefault("packetCount", finalPacketCount)
                );
            }
        });
    }

    /**
     * Builds a map with the same keys on success and on exception. On a failure, the defaults
     * remain: loss "100%", received 0, transmitted equal to the requested count, and RTTs of 0.0.
     */
    private Map<String, Object> performPing(String domain, int packetCount) {
        Map<String, Object> metadata = new HashMap<>();
        double minRtt = 0.0;
        double avgRtt = 0.0;
        double maxRtt = 0.0;
        String packetLoss = "100%";
        String rawOutput;
        String pingError = null;
        long startTime = System.currentTimeMillis();

        // 初始化为默认值
        int transmitted = packetCount;
        int received = 0;
        Process process = null;

        // The command is formatted with Locale.US so the interval prints as "0.5" rather than with
        // a comma in locales that use one. -W 2 is ping's per-reply wait in seconds.
        try {
            // 执行ping命令，使用传入的非零 packetCount
            String pingCommand = String.format(
                Locale.US,
                "ping -c %d -s %d -i %.1f -W 2 %s",
                packetCount,  // 使用传入的有效值
                PACKET_SIZE,
                INTERVAL,
                domain
            );

            Log.d(TAG, "执行命令: " + pingCommand);
            // Runtime.exec(String) splits the command on whitespace, so the domain becomes the
            // last argument.
            process = Runtime.getRuntime().exec(pingCommand);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;

            // Only standard output is read. Reading it to the end before waitFor keeps the child
            // from stalling on a full pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                Log.d(TAG, "Ping输出: " + line);

                // 解析丢包率
                if (line.contains("packets transmitted") && 
                    line.contains("received") && 
                    line.contains("packet loss")) {
                    
                    // 使用正则表达式匹配
                    Pattern pattern = Pattern.compile("(\\d+).*packets.*transmitted.*?(\\d+).*received.*?(\\d+)%.*packet.*loss");
                    // For "4 packets transmitted, 3 received, 25% packet loss, time 1503ms", the
                    // groups are 4, 3 and 25, giving transmitted=4, received=3 and
                    // packetLoss="25%". The lazy gaps make each group start at the first number
                    // after the preceding word.
                    Matcher matcher = pattern.matcher(line);
                    
                    if (matcher.find()) {
                        // This replaces the requested count with the count ping itself reports.
                        transmitted = Integer.parseInt(matcher.group(1));
                        received = Integer.parseInt(matcher.group(2));
                        packetLoss = matcher.group(3) + "%";
                        Log.d(TAG, "解析成功: 发送=" + transmitted + ", 接收=" + received + ", 丢包率=" + packetLoss);
                    }
                }

                // 解析RTT统计信息
                if (line.contains("rtt min/avg/max/mdev") || line.contains("round-trip min/avg/max")) {
                    // For "rtt min/avg/max/mdev = 10.1/12.4/15.7/2.0 ms", the first
                    // slash-separated triple gives min=10.1, avg=12.4 and max=15.7; mdev is
                    // ignored.
                    Pattern pattern = Pattern.compile("([\\d.]+)/([\\d.]+)/([\\d.]+)");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        minRtt = Double.parseDouble(matcher.group(1));
                        avgRtt = Double.parseDouble(matcher.group(2));
                        maxRtt = Double.parseDouble(matcher.group(3));
                        Log.d(TAG, "解析RTT: min=" + minRtt + ", avg=" + avgRtt + ", max=" + maxRtt);
                    }
                }
            }

            rawOutput = output.toString();
            int exitCode = process.waitFor();
            Log.d(TAG, "Ping进程退出码: " + exitCode);

            // 如果100%丢包但有接收到的包，手动计算
            if (packetLoss.equals("100%") && received > 0) {
                // Integer truncation drops the fraction. For example, transmitted=3 and received=1
                // give 2*100.0/3 = 66.67, which becomes "66%".
                packetLoss = ((int) ((transmitted - received) * 100.0 / transmitted)) + "%";
                Log.d(TAG, "手动计算丢包率: " + packetLoss);
            }

            // 确定错误消息
            if (exitCode != 0) {
                // A nonzero exit code takes precedence. The DNS lookup below runs only when the
                // exit code was 0 and nothing came back, and it tells a name that resolves apart
                // from one that does not.
                pingError = "Ping失败，退出码: " + exitCode;
            } else if (received == 0) {
                pingError = "100% 数据包丢失";
                try {
                    // This is a blocking name lookup on the pool thread. Only whether it throws
                    // matters here.
                    InetAddress.getByName(domain);
                    pingError += "; DNS解析成功";
                } catch (UnknownHostException e) {
                    pingError += "; DNS解析失败: " + e.getMessage();
                }
            } else if (!packetLoss.equals("0%")) {
                pingError = "数据包丢失: " + packetLoss + " (发送=" + transmitted + ", 接收=" + received + ")";
            }

            // 计算执行时间
            long duration = System.currentTimeMillis() - startTime;

            // 构建元数据
            metadata.put("domain", domain);
            metadata.put("pingError", pingError);
            metadata.put("packetLoss", packetLoss);
            metadata.put("avgRtt", avgRtt);
            metadata.put("minRtt", minRtt);
            metadata.put("maxRtt", maxRtt);
            metadata.put("rawOutput", rawOutput);
            // Stored as an Integer and duration as a Long, matching the (int) and (long) casts in
            // pingDomain.
            metadata.put("retryCount", 0);
            metadata.put("duration", duration);
            metadata.put("packetCount", packetCount);
            metadata.put("transmitted", transmitted);
            metadata.put("received", received);

        } catch (IOException | InterruptedException e) {
            // Only the exception message is kept as both the error and the raw output. The
            // counters and RTTs keep their initial values, so the task still reports a 100% loss.
            pingError = "异常: " + e.getMessage();
            rawOutput = e.getMessage();
            Log.e(TAG, "Ping异常", e);
            
            // 计算执行时间
            long duration = System.currentTimeMillis() - startTime;
            
            // 填充错误情况下的元数据
            metadata.put("domain", domain);
            metadata.put("pingError", pingError);
            metadata.put("packetLoss", packetLoss);
            metadata.put("avgRtt", avgRtt);
            metadata.put("minRtt", minRtt);
            metadata.put("maxRtt", maxRtt);
            metadata.put("rawOutput", rawOutput);
            metadata.put("retryCount", 0);
            metadata.put("duration", duration);
            metadata.put("packetCount", packetCount);
            metadata.put("transmitted", transmitted);
            metadata.put("received", received);
            
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by catching InterruptedException, so the
                // pool can still see that the thread was interrupted, for example during
                // shutdownNow.
                Thread.currentThread().interrupt();
            }
        } finally {
            // Closes the process's streams, and ends it if it still runs.
            if (process != null) {
                // Runs on every path, including after an exception, once exec has returned a
                // process.
                process.destroy();
            }
        }

        return metadata;
    }

    /**
     * Writes one record to the database and one "ping_error" Analytics event. The database write
     * is asynchronous, so this method returns before the result is known.
     */
    private void reportErrorToFirebase(String domain, String errorMessage, String packetLoss, double avgRtt,
            double minRtt, double maxRtt, String rawOutput, int retryCount, long duration, int packetCount) {
        
        // 获取网络状态
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getTypeName gives the active network's type label, for example "WIFI" or "MOBILE".
        String networkType = activeNetwork != null ? activeNetwork.getTypeName() : "No Network";
        
        // 获取信号强度（如果是WiFi）
        String signalStrength = "Unknown";
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int rssi = wifiManager.getConnectionInfo().getRssi();
            // The RSSI is mapped into levels 0 through 4, so the stored value ranges from "0/5" to
            // "4/5".
            int level = WifiManager.calculateSignalLevel(rssi, 5);
            signalStrength = level + "/5";
        }
        
        // 确定错误类型
        String errorType;
        // Classification follows the loss string: "100%" means full loss, any other non-"0%" value
        // means partial loss, and "0%" falls through to a DNS check that separates DNS_FAILURE
        // from UNKNOWN.
        if (packetLoss.equals("100%")) {
            errorType = "FULL_PACKET_LOSS";
        } else if (!packetLoss.equals("0%")) {
            errorType = "PARTIAL_PACKET_LOSS";
        } else {
            // 尝试DNS解析
            try {
                InetAddress.getByName(domain);
                errorType = "UNKNOWN";
            } catch (UnknownHostException e) {
                errorType = "DNS_FAILURE";
            }
        }
        
        // 构建上报数据
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("device_model", Build.MODEL);
        errorData.put("os_version", Build.VERSION.RELEASE);
        errorData.put("domain", domain);
        errorData.put("error_message", errorMessage);
        errorData.put("error_type", errorType);
        errorData.put("packet_loss", packetLoss);
        errorData.put("avg_rtt", avgRtt);
        errorData.put("min_rtt", minRtt);
        errorData.put("max_rtt", maxRtt);
        errorData.put("network_type", networkType);
        errorData.put("signal_strength", signalStrength);
        errorData.put("packet_count", packetCount);
        errorData.put("packet_size", PACKET_SIZE);
        errorData.put("interval", INTERVAL);
        errorData.put("retry_count", retryCount);
        errorData.put("duration_ms", duration);
        // This is the upload time, separate from duration_ms, which measures the ping itself.
        errorData.put("timestamp", System.currentTimeMillis());
        errorData.put("raw_output", rawOutput);
        
        // 打印详细的调试日志
        StringBuilder debugLog = new StringBuilder();
        debugLog.append("Firebase Realtime Database Upload:\n");
        for (Map.Entry<String, Object> entry : errorData.entrySet()) {
            debugLog.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        Log.d(TAG, debugLog.toString());

        // 上报到Realtime Database
        String key = databaseReference.push().getKey();
        if (key != null) {
            databaseReference.child(key).setValue(errorData)
                .addOnSuccessListener(aVoid -> 
                    Log.d(TAG, "Error reported to Firebase: " + domain))
                .addOnFailureListener(e -> 
                    Log.e(TAG, "Failed to report error: " + e.getMessage()));
        }

        // 同时发送到Firebase Analytics
        Bundle bundle = new Bundle();
        // The event carries only four string fields; the RTTs, device and network details go to
        // the database record alone.
        bundle.putString("domain", domain);
        bundle.putString("error_message", errorMessage);
        bundle.putString("packet_loss", packetLoss);
        bundle.putString("error_type", errorType);
        
        // 打印Analytics上报的调试日志
        StringBuilder analyticsLog = new StringBuilder();
        analyticsLog.append("Firebase Analytics Event:\n");
        analyticsLog.append("Event: ping_error\n");
        for (String bundleKey : bundle.keySet()) {
            analyticsLog.append(bundleKey).append(": ").append(bundle.get(bundleKey)).append("\n");
        }
        Log.d(TAG, analyticsLog.toString());

        // Sent regardless of whether the database key was obtained or the write succeeds.
        firebaseAnalytics.logEvent("ping_error", bundle);
    }

    public void shutdown() {
        // This stops new submissions while letting running and queued pings finish.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                // If the pool has not drained within 60 seconds, running tasks are interrupted,
                // which performPing's waitFor turns into its exception path.
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Keeps the caller's interrupt status after forcing the pool down.
            Thread.currentThread().interrupt();
        }
    }
}
