/*
 * The agenda widget: a SnapshotWidget created with the kind agenda.
 */
package day.meetings.widgets

class AgendaWidget : SnapshotWidget("agenda")
