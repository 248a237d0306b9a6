package com.hihonor.livewallpaper.paradise;

public final class R {
    private R() {
    }
}
