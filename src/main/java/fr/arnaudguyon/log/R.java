package fr.arnaudguyon.log;

public final class R {
    private R() {}
}
