// Stand-in for the XMPP library fork: the chat states of XEP-0085 (as Smack 3.2.1's ChatState) plus the fork's "play" (recording voice).
package other.melody.xmpp;

public enum ChatState {
    active, composing, paused, inactive, gone, play
}
