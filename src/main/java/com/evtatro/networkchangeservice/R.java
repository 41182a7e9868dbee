package com.evtatro.networkchangeservice;

public final class R {
    private R() {
    }
}
