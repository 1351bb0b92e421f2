/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache.config;

import net.sf.ehcache.Ehcache;

/**
 * How deep sizing walks an object graph, and what happens past that depth.
 */
public class SizeOfPolicyConfiguration {

    /**
     * Past the maximum depth, go on with a partial size or abort sizing.
     */
    public enum MaxDepthExceededBehavior { CONTINUE, ABORT }

    private static final int DEFAULT_MAX_DEPTH = 1000;

    private int maxDepth = DEFAULT_MAX_DEPTH;
    private MaxDepthExceededBehavior maxDepthExceededBehavior = MaxDepthExceededBehavior.CONTINUE;

    public SizeOfPolicyConfiguration maxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public SizeOfPolicyConfiguration maxDepthExceededBehavior(MaxDepthExceededBehavior behavior) {
        this.maxDepthExceededBehavior = behavior;
        return this;
    }

    public MaxDepthExceededBehavior getMaxDepthExceededBehavior() {
        return maxDepthExceededBehavior;
    }

    /**
     * The cache's maximum depth, or the default when the cache sets no policy.
     */
    public static int resolveMaxDepth(Ehcache cache) {
        // Skips the manager's policy; Ehcache falls back to it before the default.
        SizeOfPolicyConfiguration policy = cache.getCacheConfiguration().getSizeOfPolicyConfiguration();
        return policy == null ? DEFAULT_MAX_DEPTH : policy.getMaxDepth();
    }

    public static MaxDepthExceededBehavior resolveBehavior(Ehcache cache) {
        SizeOfPolicyConfiguration policy = cache.getCacheConfiguration().getSizeOfPolicyConfiguration();
        return policy == null ? MaxDepthExceededBehavior.CONTINUE : policy.getMaxDepthExceededBehavior();
    }
}
