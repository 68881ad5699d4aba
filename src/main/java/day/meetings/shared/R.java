package day.meetings.shared;

public final class R {
    private R() {}
}
