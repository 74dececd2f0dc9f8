package com.talsatix.app.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.stations.CatalogFailure
import com.talsatix.shared.catalog.stations.CatalogRunReport
import com.talsatix.shared.catalog.stations.StationCatalogService
import java.util.concurrent.Executor

/**
 * The controller driving
 * [com.talsatix.shared.catalog.stations.StationCatalogService] through the
 * injected Executors, never blocking on the caller's thread.
 *
 * Swallow-and-report: the run is wrapped in a try/catch whose handler maps
 * an exception onto a [CatalogRunReport.Failed] with [CatalogFailure.STORAGE],
 * so a throwing run records a Failed attempt and never crashes.
 */
class StationCatalogController(
    private val service: StationCatalogService,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val log: (tag: String, msg: String) -> Unit,
    /**
     * Hook fired on the NET Executor after a run whose report is NOT
     * [CatalogRunReport.Failed] and NOT [CatalogRunReport.Disabled].
     * Defaults to a no-op. A throwing hook must not mask the catalog's own
     * outcome (no rethrow; only a log line is recorded).
     */
    private val afterRun: () -> Unit = {},
) {
    var ui by mutableStateOf(StationCatalogUi()); private set

    fun onStart() {
        service.publish()
        run(manual = false)
        // Queued on io separately, so the status can show before the run finishes.
        refresh()
    }

    /** Re-reads the catalog status without starting a run. */
    fun refresh() {
        io.execute {
            val s = service.status()
            main.execute { ui = ui.copy(status = s) }
        }
    }

    /** Manual download; ignored while a run is already busy. */
    fun downloadNow() {
        if (ui.busy) return
        // Set on the caller's thread before the task is queued, so a second tap is ignored at
        // once.
        ui = ui.copy(busy = true)
        run(manual = true)
    }

    private fun run(manual: Boolean) {
        net.execute {
            val report = try {
                service.run(manual)
            } catch (e: Exception) {
                // Only Exception subclasses are mapped, so any other Throwable still escapes the
                // task.
                CatalogRunReport.Failed(CatalogFailure.STORAGE) // swallow-and-report: typed failure
            }
            log("OcCatalog", "run manual=$manual report=${report::class.simpleName}")
            val s = service.status()
            // Replaces the whole state rather than copying it, so busy clears after automatic runs
            // too and failed reflects only this run.
            main.execute { ui = StationCatalogUi(status = s, busy = false, failed = report is CatalogRunReport.Failed) }
            // Only a run that neither failed nor was disabled fires the hook.
            if (report !is CatalogRunReport.Failed && report !is CatalogRunReport.Disabled) {
                // Runs on the net thread once the UI update is posted, not once it has been
                // applied.
                try { afterRun() } catch (e: Exception) {
                    log("OcCatalog", "afterRun failed")
                }
            }
        }
    }
}
