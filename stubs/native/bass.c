/* Stand-in for libbass, the engine's audio library (not in the repo): loaded by MainActivity, called by no Java code. */
