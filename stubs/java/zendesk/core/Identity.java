// Stand-in for the Zendesk Support SDK: who the desk's requests come from.
package zendesk.core;

public interface Identity {
}
