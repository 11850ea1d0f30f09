package jp.co.syrodex.secondscreen.manager.tv;

/**
 * 震災ティッカーマネージャー
 */
public class DisasterTickerManager {}
