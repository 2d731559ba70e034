// Stand-in for Mp4Composer-android's FillMode (com.github.MasayukiSuda:Mp4Composer-android, which no registry
// here serves): the value the app passes.
package com.daasuu.mp4compose;

public enum FillMode {
    PRESERVE_ASPECT_FIT
}
