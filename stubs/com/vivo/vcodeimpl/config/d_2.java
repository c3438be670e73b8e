package com.vivo.vcodeimpl.config;

import experience.ExperienceManager;

/**
 * Stand-in for the tracker SDK's upload switch (the maker's usage tracker, whose code can't be had)
 * (its obfuscated name kept): uploads are allowed while the user has joined the experience
 * improvement plan.
 */
public final class d_2 {
    private d_2() {
    }

    public static boolean a() {
        return ExperienceManager.getInstance().isEnabled();
    }
}
