package mellevex.util;

/** getopt(3) style option parser: a letter followed by ':' in the option string takes an argument. */
public class GetOpt
{
	String[] m_argv;
	String m_optString;
	int m_index;
	int m_pos;
	String m_argument;
	int m_error;

	public GetOpt(String[] argv, String optString)
	{
		m_argv = argv;
		m_optString = optString;
	}

	/** The next option letter, "?" for an unknown one or a missing argument, null at the first non-option word or the end. */
	public String getNextOption()
	{
		m_argument = null;
		if (m_pos == 0) {
			if (m_index >= m_argv.length || !m_argv[m_index].startsWith("-") || m_argv[m_index].length() < 2)
				return null;
			m_pos = 1;
		}
		String word = m_argv[m_index];
		char c = word.charAt(m_pos++);
		if (m_pos >= word.length()) {
			m_index++;
			m_pos = 0;
		}
		int i = m_optString.indexOf(c);
		if (i < 0 || c == ':') {
			m_error++;
			return "?";
		}
		if (m_optString.startsWith(":", i + 1)) {
			if (m_pos > 0) {
				m_argument = word.substring(m_pos);
				m_index++;
				m_pos = 0;
			} else if (m_index < m_argv.length) {
				m_argument = m_argv[m_index++];
			} else {
				m_error++;
				return "?";
			}
		}
		return String.valueOf(c);
	}

	public String getArgument()
	{
		return m_argument;
	}

	public int getError()
	{
		return m_error;
	}
}
