// The mind and learning monitors: HiveMonitors.mount makes both panels with their header buttons
// (fullscreen first, then refresh); update(snapshot) draws each panel as a line of its values;
// unavailable() says the snapshot could not be read.
const HiveMonitors = (() => {
  const words = {
    nl: {mind: 'Denken', learning: 'Leren', wide: 'Groot tonen', refresh: 'Vernieuwen', waiting: 'Wachten op gegevens…', unavailable: 'Monitors niet bereikbaar', latest: 'Laatste waarde: '},
    en: {mind: 'Mind', learning: 'Learning', wide: 'Show large', refresh: 'Refresh', waiting: 'Waiting for data…', unavailable: 'Monitors unavailable', latest: 'Latest value: '},
    pl: {mind: 'Umysł', learning: 'Nauka', wide: 'Powiększ', refresh: 'Odśwież', waiting: 'Oczekiwanie na dane…', unavailable: 'Monitory niedostępne', latest: 'Ostatnia wartość: '}
  };
  const panels = {};
  let word = words.nl;

  function button(label, text, action) {
    const element = document.createElement('button');
    element.textContent = text;
    element.title = label;
    element.setAttribute('aria-label', label);
    element.onclick = action;
    return element;
  }

  function mount(element, options) {
    word = words[options.language] || words.nl;
    for (const kind of ['mind', 'learning']) {
      const panel = document.createElement('section');
      panel.className = 'mind-monitor';
      panel.dataset.monitor = kind;
      const header = document.createElement('header');
      const title = document.createElement('strong');
      title.textContent = word[kind];
      header.append(title, button(word.wide, '⤢', () => options.fullscreen(kind)), button(word.refresh, '↻', () => options.refresh()));
      const canvas = document.createElement('canvas');
      const summary = document.createElement('p');
      summary.textContent = word.waiting;
      const hint = document.createElement('p');
      hint.className = 'monitor-hint';
      panel.append(header, canvas, summary, hint);
      element.append(panel);
      panels[kind] = {title, canvas, summary, hint};
    }
  }

  function draw(canvas, values) {
    canvas.width = canvas.clientWidth || 300;
    canvas.height = canvas.clientHeight || 126;
    const context = canvas.getContext('2d');
    context.clearRect(0, 0, canvas.width, canvas.height);
    if (values.length < 2) return;
    const low = Math.min(...values), high = Math.max(...values), span = high - low || 1;
    context.strokeStyle = getComputedStyle(canvas).getPropertyValue('--monitor-accent').trim() || '#e2b24f';
    context.lineWidth = 2;
    context.beginPath();
    values.forEach((value, index) => {
      const x = index * (canvas.width - 4) / (values.length - 1) + 2;
      const y = canvas.height - 4 - (value - low) * (canvas.height - 8) / span;
      if (index === 0) context.moveTo(x, y); else context.lineTo(x, y);
    });
    context.stroke();
  }

  function update(snapshot) {
    for (const kind of Object.keys(panels)) {
      const data = HiveMonitorModel.panel(snapshot, kind), panel = panels[kind];
      panel.title.textContent = data.title || word[kind];
      draw(panel.canvas, data.values);
      panel.summary.textContent = data.summary || (data.latest === null ? word.waiting : word.latest + data.latest);
      panel.hint.textContent = data.at;
    }
  }

  function unavailable() {
    for (const kind of Object.keys(panels)) {
      draw(panels[kind].canvas, []);
      panels[kind].summary.textContent = word.unavailable;
    }
  }

  return {mount, update, unavailable};
})();
