package com.zalraria.gaitdetector;

import java.security.Key;

import smile.classification.DecisionTree;

/*
 * Holds no gait model and gives no decision tree. The project keeps its model hidden (encrypted
 * data behind an obfuscated key in GaitMotionProvider); by the house rule nothing hidden is
 * decoded, no plain model stands in for it and no decoder is written. decisionTree returns null,
 * so GaitDetectionEngineWorker's own fallback in processBuffer classifies every processed window
 * UNKNOWN, while buffering, resampling, features and the stability rule run for real.
 */
public class GaitTraining {

    private GaitTraining() {
    }

    public static DecisionTree decisionTree(Key data) {
        return null;
    }
}
