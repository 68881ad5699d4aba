package day.meetings.snapshot;

public final class R {
    private R() {}
}
