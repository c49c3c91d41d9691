/*
 * Sends an insight request to the InsightsManager generator that matches config.type. There is one
 * branch per InsightType, so the when needs no else. The result is then stamped with the time the
 * call started. Any exception from a generator is rethrown as a plain Exception whose message
 * starts with "Insight generation failed:".
 */
package com.example.trancredit

internal suspend fun runInsightGeneration(
    config: InsightsManager.InsightConfig,
    insightName: String,
    parameters: Map<String, Any>
): InsightsManager.Insight {
    // startTime is read before the generator runs, so the timestamp set by copy marks when
    // generation began, not when it finished.
    val startTime = System.currentTimeMillis()
    
    return try {
        when (config.type) {
            InsightsManager.InsightType.TREND -> InsightsManager.generateTrendInsight(insightName, config, parameters)
            InsightsManager.InsightType.PATTERN -> InsightsManager.generatePatternInsight(insightName, config, parameters)
            InsightsManager.InsightType.BEHAVIOR -> InsightsManager.generateBehaviorInsight(insightName, config, parameters)
            InsightsManager.InsightType.OPTIMIZATION -> InsightsManager.generateOptimizationInsight(insightName, config, parameters)
            InsightsManager.InsightType.PERFORMANCE -> InsightsManager.generatePerformanceInsight(insightName, config, parameters)
            InsightsManager.InsightType.ANALYSIS -> InsightsManager.generateAnalysisInsight(insightName, config, parameters)
            InsightsManager.InsightType.ENGAGEMENT -> InsightsManager.generateEngagementInsight(insightName, config, parameters)
            InsightsManager.InsightType.RETENTION -> InsightsManager.generateRetentionInsight(insightName, config, parameters)
        }.copy(timestamp = startTime)
        
    } catch (e: Exception) {
        throw Exception("Insight generation failed: ${e.message}")
    }
}
