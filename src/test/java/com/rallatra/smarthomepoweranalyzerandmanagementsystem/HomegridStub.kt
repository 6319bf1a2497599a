/*
 * Runs the stub server as a child JVM on CSV files it writes, waits until its port accepts
 * connections, and reads the registrations it records. The process is kept in one field across
 * tests: start rewrites the data on every call but launches only when no live process exists, and
 * a shutdown hook destroys it when the test JVM exits.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import java.io.File
import java.io.IOException
import java.net.Socket

/** Runs the homegrid stand-in (stubs/HomegridServer.java) on data the tests write, and stops it with the JVM. */
object HomegridStub {
    private val dir = File("target/homegrid-data")
    private var server: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
    }

    /**
     * users and readings are CSV rows without their header; the empty defaults leave only the
     * headers.
     */
    fun start(users: String = "", readings: String = "") {
        dir.mkdirs()
        File(dir, "users.csv").writeText("user_id,monthly_threshold\n$users")
        File(dir, "readings.csv").writeText("user_id,time,kwh\n$readings")
        // A running server keeps its registrations file; only a fresh launch deletes it, so
        // registrations pile up for as long as one server lives.
        if (server?.isAlive == true) return
        File(dir, "registrations.tsv").delete()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/HomegridServer.java", "target/homegrid.p12", dir.path)
            .inheritIO().start()
        server = process
        // Polls every 100 ms until a connection to port 443 succeeds; if the child exits first it
        // fails with the last IOException as cause, otherwise it waits with no limit.
        while (true) {
            try {
                return Socket("127.0.0.1", 443).close()
            } catch (e: IOException) {
                if (!process.isAlive) throw IllegalStateException("the homegrid stand-in did not start", e)
                Thread.sleep(100)
            }
        }
    }

    fun stop() {
        server?.destroy()
        server?.waitFor()
    }

    /** The registrations the stand-in holds, one map per device id, once [done] holds for them (10 s at most). */
    fun awaitRegistrations(done: (List<Map<String, String>>) -> Boolean): List<Map<String, String>> {
        val file = File(dir, "registrations.tsv")
        var registrations = emptyList<Map<String, String>>()
        // 100 tries 100 ms apart; if done never holds, the last read is returned anyway.
        for (attempt in 1..100) {
            val lines = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
            // The first line is the tab-separated header; each later line is zipped with it, so a
            // line with fewer fields yields a map with fewer keys.
            registrations = lines.drop(1).map { lines[0].split('\t').zip(it.split('\t')).toMap() }
            if (done(registrations)) break
            Thread.sleep(100)
        }
        return registrations
    }
}
