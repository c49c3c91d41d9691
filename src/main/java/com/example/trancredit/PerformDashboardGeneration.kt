/*
 * Builds a dashboard: finds its enabled layout, fetches and merges dashboard and widget data, then
 * stamps a fresh id, turning any exception into an unsuccessful result.
 */
package com.example.trancredit

suspend fun performDashboardGeneration(dashboardName: String, parameters: Map<String, Any>): DashboardManager.DashboardResult {
    return try {
        val layout = DashboardManager.layoutConfigs.values.find { it.dashboardName == dashboardName }
        // Only the first layout with a matching name counts; missing or disabled returns early
        // with an empty id.
        if (layout == null || !layout.isEnabled) return DashboardManager.DashboardResult(false, "", error = "Layout not found or disabled for dashboard: $dashboardName")

        val data = DashboardManager.fetchDashboardData(dashboardName, parameters)
        val widgetData = DashboardManager.fetchWidgetData(dashboardName, parameters)
        val combinedData = DashboardManager.combineDashboardData(data, widgetData)
        val dashboardId = DashboardManager.generateDashboardId()

        DashboardManager.DashboardResult(true, dashboardId, combinedData, layout.layout, widgetData)
    } catch (e: Exception) {
        // The failed result carries an empty id and the exception message.
        DashboardManager.DashboardResult(false, "", error = "Dashboard generation failed: ${e.message}")
    }
}
