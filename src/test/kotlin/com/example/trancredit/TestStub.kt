package com.example.trancredit

import java.io.File
import stubs.AppsScriptStub

/** Starts a fresh stand-in of the Apps Script web apps (stubs/) and points the app at it. */
object TestStub {
    private var actual: AppsScriptStub? = null

    @Synchronized
    fun start(): AppsScriptStub {
        actual?.stop()
        val stub = AppsScriptStub(File("stubs/seed.json"))
        System.setProperty("trancredit.scriptBase", stub.start())
        actual = stub
        return stub
    }
}
