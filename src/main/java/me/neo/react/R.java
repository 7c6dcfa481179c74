package me.neo.react;

public final class R {
}
