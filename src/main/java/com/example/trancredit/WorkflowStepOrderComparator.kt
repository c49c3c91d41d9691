/*
 * Compares workflow steps by their order field, so lower values sort first.
 */
package com.example.trancredit

private class WorkflowStepOrderComparator : Comparator<WorkflowManager.WorkflowStep> {
    override fun compare(o1: WorkflowManager.WorkflowStep, o2: WorkflowManager.WorkflowStep): Int {
        // Equal order values return zero.
        return o1.order.compareTo(o2.order)
    }
}
