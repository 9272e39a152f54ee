// Stand-in for the host's Lang: the languages a user works in; toString() is the locale code.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
