package day.meetings.widgets

/** Snapshot widget showing tasks. */
class TasksWidget : SnapshotWidget("tasks")
