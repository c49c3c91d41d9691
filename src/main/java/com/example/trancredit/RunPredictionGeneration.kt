/*
 * Routes a prediction request to the InsightsManager generator for config.type, one branch per
 * PredictionType, and returns that generator's Prediction with its timestamp replaced by the start
 * time. Generator failures come back as a plain Exception prefixed with "Prediction generation
 * failed:", carrying only the original message.
 */
package com.example.trancredit

internal suspend fun runPredictionGeneration(
    config: InsightsManager.PredictionConfig,
    predictionName: String,
    parameters: Map<String, Any>
): InsightsManager.Prediction {
    // Read before dispatch, so time spent inside the generator is not reflected in the returned
    // timestamp.
    val startTime = System.currentTimeMillis()
    
    return try {
        when (config.type) {
            InsightsManager.PredictionType.DEMAND -> InsightsManager.generateDemandPrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.FORECAST -> InsightsManager.generateForecastPrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.CHURN -> InsightsManager.generateChurnPrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.REVENUE -> InsightsManager.generateRevenuePrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.LOAD -> InsightsManager.generateLoadPrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.ERROR -> InsightsManager.generateErrorPrediction(predictionName, config, parameters)
            InsightsManager.PredictionType.ACTIVITY -> InsightsManager.generateActivityPrediction(predictionName, config, parameters)
        }.copy(timestamp = startTime)
        
    } catch (e: Exception) {
        throw Exception("Prediction generation failed: ${e.message}")
    }
}
