// Stand-in for com.github.skydoves:colorpickerview (ColorEnvelopeListener), which no registry here
// serves: only the member the app calls, written from its callers.
package com.skydoves.colorpickerview.listeners;

import com.skydoves.colorpickerview.ColorEnvelope;

public interface ColorEnvelopeListener {
    void onColorSelected(ColorEnvelope envelope, boolean fromUser);
}
