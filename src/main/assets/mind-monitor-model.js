// Reads one panel ("mind" or "learning") of a monitors snapshot: its title, the last 60 finite
// values and a summary line; missing parts become empty.
const HiveMonitorModel = {
  panel(snapshot, kind) {
    const part = (snapshot && snapshot[kind]) || {};
    const values = (Array.isArray(part.values) ? part.values : []).filter(value => value !== null).map(Number).filter(Number.isFinite).slice(-60);
    return {
      title: typeof part.title === 'string' ? part.title : '',
      values,
      summary: typeof part.summary === 'string' ? part.summary : '',
      latest: values.length ? values[values.length - 1] : null,
      at: (snapshot && snapshot.collectedAt) || ''
    };
  }
};
