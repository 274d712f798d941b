/*
 * Builds a short text description of the host: OS name, CPU, JVM memory figures and GPU. The CPU
 * and GPU probes catch any Throwable and fall through to cheaper fallbacks. On Windows the CPU
 * probe runs an external command. The GPU probe reaches Minecraft and LWJGL classes only by
 * reflection, so it also runs where those classes are absent. getSystemInfoLines puts the four
 * results together as labelled lines.
 */
package org.galderen.anticheat.core.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SystemInfoUtil {
    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getCPUInfo() {
        try {
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                // The command prints a "Name" header before the value, so the first non-blank line
                // that isn't that header is returned.
                Process process = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", "wmic cpu get Name"});
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.equalsIgnoreCase("Name")) {
                            return line;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Fallbacks
        String cpuName = System.getenv("PROCESSOR_IDENTIFIER");
        // If the command fails or yields nothing, these fallbacks run in order. Since os.arch
        // normally holds a value, the MXBean line runs only when that property is missing or
        // empty.
        if (cpuName != null && !cpuName.isEmpty()) return cpuName;

        String cpuProp = System.getProperty("os.arch");
        if (cpuProp != null && !cpuProp.isEmpty()) return cpuProp;

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        return osBean.getName() + " (" + osBean.getArch() + ")";
    }

    public static String getRAMInfo() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Divides by 1e9, giving decimal gigabytes: 4294967296 bytes prints as "4.29 GB".
        return String.format("Max: %.2f GB, Total: %.2f GB, Free: %.2f GB", maxMemory / 1e9, totalMemory / 1e9, freeMemory / 1e9);
    }

    public static String getGPUInfo() {
        // First try to get GPU info from Minecraft client if available
        try {
            // Any failure here, including a missing class, method or field, drops through to the
            // LWJGL probe.
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object mc = mcClass.getMethod("getInstance").invoke(null);
            Object options = mcClass.getMethod("options").invoke(mc);
            Class<?> optionsClass = options.getClass();
            Object gpu = optionsClass.getField("graphicsAdapter").get(options);
            if (gpu != null) {
                return gpu.toString();
            }
        } catch (Throwable ignored) {}

        // Try LWJGL GL capabilities
        try {
            Class<?> glClass = Class.forName("org.lwjgl.opengl.GL");
            Method getCaps = glClass.getMethod("getCapabilities");
            Object caps = getCaps.invoke(null);
            // A null capabilities object ends the search with the same placeholder the final
            // fallback returns.
            if (caps == null) {
                return "Unknown (MC API)";
            }
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11");
            Field renderField = gl11.getField("GL_RENDERER");
            // The constant's value is read reflectively, so no LWJGL type or value is needed at
            // compile time.
            int GL_RENDERER = renderField.getInt(null);
            Method glGetString = gl11.getMethod("glGetString", int.class);
            Object glRenderer = glGetString.invoke(null, GL_RENDERER);
            if (glRenderer != null) {
                String rendererName = glRenderer.toString();
                if (!rendererName.isEmpty()) {
                    return rendererName;
                }
            }
        } catch (Throwable ignored) {}

        return "Unknown (MC API)";
    }

    /**
     * Each call reruns every probe, including the external command on Windows, and keeps the order
     * OS, CPU, RAM, GPU.
     */
    public static List<String> getSystemInfoLines() {
        List<String> lines = new ArrayList<>();
        lines.add("OS: " + getOSName());
        lines.add("CPU: " + getCPUInfo());
        lines.add("RAM: " + getRAMInfo());
        lines.add("GPU: " + getGPUInfo());
        return lines;
    }
}
