package com.zalrafen.ziplibrary;

public final class R {
}
