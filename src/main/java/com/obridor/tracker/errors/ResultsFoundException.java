package com.obridor.tracker.errors;

// Signals that summary results were recorded and parsing can stop.
public final class ResultsFoundException extends Exception {
}
